/*
 * Describes one social network entry by its logo, link and message text.
 */
package com.calrodex.fksarajevo.models.pojo

class SocialNetwork(var logo: String, var link: String, var message: String)
