/*
 * Describes one source by its source value, display text and icon.
 */
package com.calrodex.fksarajevo.models.pojo

class Source(var source: String, var display: String, var icon:String)
