package com.calrodex.fksarajevo.models

import com.calrodex.fksarajevo.models.pojo.ApiSettings

/**
 * The news server's answer: its settings, the requested page of news and the video news.
 */
class Data(var settings: ApiSettings?, var newsList: ArrayList<News>?, var bonusList2: ArrayList<News>?)
