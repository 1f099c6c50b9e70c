package com.meltavo.mealwidget.data

object NeisEndpoint {
    /** 급식 API 프록시 주소. */
    const val BASE = "https://api-gateway.example"
}
