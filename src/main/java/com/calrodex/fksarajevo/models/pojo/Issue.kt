/*
 * Pairs an issue id with its message text; both are mutable.
 */
package com.calrodex.fksarajevo.models.pojo

class Issue(var id: String, var message: String)
