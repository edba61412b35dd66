/*
 * Holds a user's country, city and coordinates, with latitude and longitude stored as strings.
 */
package com.calrodex.fksarajevo.models.pojo

class User(var country: String, var city: String,var latitude:String,var longitude:String)
