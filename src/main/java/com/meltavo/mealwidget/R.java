package com.meltavo.mealwidget;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int widget_root = 2131230952;
        public static int header_title = 2131230841;
        public static int date_label = 2131230828;
        public static int status_label = 2131230905;
        public static int ticker = 2131230927;
        public static int ticker_text = 2131230928;
        public static int meal_badge = 2131230857;
        public static int meal_label = 2131230858;
        public static int meal_text = 2131230859;
        public static int subject_text = 2131230906;
        public static int timetable_label = 2131230930;
        public static int timetable_text = 2131230931;
        public static int countdown = 2131230823;
        public static int countdown_unit = 2131230824;
        public static int range_label = 2131230875;
        public static int bus_label = 2131230790;
        public static int bus_next = 2131230791;
        public static int bus_route = 2131230792;
        public static int bus_depart = 2131230789;
        public static int bus_countdown = 2131230788;
        public static int bus_unit = 2131230793;
        public static int todo_head = 2131230936;
        public static int todo_title = 2131230938;
        public static int todo_count = 2131230935;
        public static int todo_ticker = 2131230937;
        public static int cal_title = 2131230814;
        public static int cal_prev = 2131230812;
        public static int cal_next = 2131230811;
        public static int cal_count = 2131230797;
        public static int cal_dow0 = 2131230800;
        public static int cal_dow1 = 2131230801;
        public static int cal_dow2 = 2131230802;
        public static int cal_dow3 = 2131230803;
        public static int cal_dow4 = 2131230804;
        public static int cal_dow5 = 2131230805;
        public static int cal_dow6 = 2131230806;
        public static int cal_grid = 2131230807;
        public static int cal_row = 2131230813;
        public static int cal_day = 2131230798;
        public static int cal_today = 2131230815;
        public static int cal_cell = 2131230796;
        public static int cal_badge = 2131230795;
        public static int cal_dots = 2131230799;
        public static int cal_item1 = 2131230808;
        public static int cal_item2 = 2131230809;
        public static int cal_item3 = 2131230810;
        public static int web_view = 2131230950;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int widget_meal = 2131427375;
        public static int widget_ticker_item = 2131427377;
        public static int widget_period = 2131427376;
        public static int widget_bus = 2131427370;
        public static int widget_todo = 2131427378;
        public static int widget_calendar = 2131427371;
        public static int widget_calendar_row = 2131427374;
        public static int widget_calendar_cell = 2131427372;
        public static int widget_calendar_cell_lg = 2131427373;
    }

    public static final class xml {
        private xml() {}
        public static int widget_meal_info = 2131820546;
        public static int widget_period_info = 2131820547;
        public static int widget_bus_info = 2131820544;
        public static int widget_todo_info = 2131820548;
        public static int widget_calendar_info = 2131820545;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165308;
        public static int widget_cal_today = 2131165338;
        public static int widget_badge_bg = 2131165333;
        public static int ic_launcher_monochrome = 2131165316;
        public static int widget_bg_blue = 2131165335;
        public static int ic_launcher_bg_night = 2131165310;
        public static int ic_launcher_bg_peach = 2131165311;
        public static int widget_bg_light = 2131165337;
        public static int ic_launcher_bg_sky = 2131165312;
        public static int widget_bg_dark = 2131165336;
        public static int widget_route_5200 = 2131165341;
        public static int widget_route_5000 = 2131165339;
        public static int ic_launcher_foreground = 2131165315;
        public static int widget_route_553 = 2131165342;
        public static int widget_route_5100 = 2131165340;
        public static int ic_launcher_fg_cal = 2131165313;
        public static int ic_launcher_bg_mint = 2131165309;
        public static int widget_route_554 = 2131165343;
        public static int ic_launcher_fg_school = 2131165314;
        public static int widget_bg_beige = 2131165334;
    }

    public static final class style {
        private style() {}
        public static int CalNav = 2131689635;
        public static int CalItem = 2131689634;
        public static int CalDow = 2131689633;
        public static int Theme_GumiMeal = 2131689741;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_mint = 2131492866;
        public static int ic_launcher_peach = 2131492868;
        public static int ic_launcher_night = 2131492867;
        public static int ic_launcher_round = 2131492869;
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_cal = 2131492865;
    }

    public static final class color {
        private color() {}
        public static int widget_highlight_bg = 2131034215;
        public static int widget_surface2 = 2131034220;
        public static int widget_sub = 2131034218;
        public static int widget_surface = 2131034219;
        public static int widget_tab_selected_bg = 2131034221;
        public static int widget_text = 2131034222;
        public static int widget_hint = 2131034216;
        public static int widget_border = 2131034214;
        public static int widget_accent = 2131034212;
        public static int widget_bg = 2131034213;
        public static int widget_on_selected = 2131034217;
    }

    public static final class string {
        private string() {}
        public static int widget_bus_next = 2131624005;
        public static int widget_calendar_description = 2131624007;
        public static int widget_period_description = 2131624017;
        public static int meal_dinner = 2131623997;
        public static int widget_calendar_prev = 2131624010;
        public static int widget_calendar_name = 2131624008;
        public static int widget_bus_description = 2131624003;
        public static int widget_description = 2131624013;
        public static int widget_todo_title = 2131624021;
        public static int widget_calendar_today_desc = 2131624012;
        public static int webview_missing = 2131624002;
        public static int widget_calendar_next = 2131624009;
        public static int widget_empty = 2131624014;
        public static int gcm_defaultSenderId = 2131623991;
        public static int app_name = 2131623964;
        public static int widget_name = 2131624016;
        public static int label_meal = 2131623994;
        public static int meal_breakfast = 2131623996;
        public static int widget_calendar_today = 2131624011;
        public static int widget_loading = 2131624015;
        public static int widget_bus_unit = 2131624006;
        public static int widget_todo_description = 2131624019;
        public static int project_id = 2131623999;
        public static int widget_period_name = 2131624018;
        public static int widget_bus_name = 2131624004;
        public static int label_timetable = 2131623995;
        public static int widget_todo_name = 2131624020;
        public static int google_api_key = 2131623992;
        public static int meal_lunch = 2131623998;
        public static int google_app_id = 2131623993;
    }

}
