/*
 * Holds one advert's target link, image and message as mutable strings.
 */
package com.calrodex.fksarajevo.models.pojo

class Advert(var link: String, var image: String, var message: String)
