/*
 * Builds a comment from one packed string, tied to its news item.
 */
package com.calrodex.fksarajevo.models.pojo

import com.calrodex.fksarajevo.models.News
import java.util.Date

class CommentData(simpleComment: String, val news: News) {
    var username: String
    var message: String
    var date: Date

    init {
        // The "[::]" separator is matched literally, so "ana[::]hi[::]1000" yields ana, hi and a
        // date 1000 ms after the epoch; fewer than three parts throws.
        val list = simpleComment.split("[::]")
        username = list[0]
        message = list[1]
        date = Date(list[2].toLong())
    }
}
