package com.calrodex.fksarajevo.models

import java.io.Serializable
import java.util.Date

/**
 * One news item as the news server sends it; passed between screens in Intents. Each of
 * simpleComments is "user[::]message[::]epochMillis".
 */
class News(var id: Long?, var title: String, var source: String, var region: String,
           var link: String, var date: Date?, var image: String, var text: String,
           var video: String, var simpleComments: ArrayList<String>) : Serializable
