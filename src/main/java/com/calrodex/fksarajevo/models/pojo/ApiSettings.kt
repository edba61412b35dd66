/*
 * Bundles app-wide settings into one mutable object: feature switches, a version code, error text
 * with a button action, social networks, an advert, a stream URL, sources, popular tags and a
 * website.
 */
package com.calrodex.fksarajevo.models.pojo

import java.util.ArrayList

/**
 * sourcesJson stays a raw string, and nothing in this class parses it.
 */
class ApiSettings(
    var enabled: Boolean, var adsEnabled: Boolean,
    var nativeAdsEnabled: Boolean, var appOpenAdEnabled: Boolean, var commentsEnabled: Boolean, var versionCode: Int,
    var errorMessage: String, var errorButtonText: String,
    var errorButtonActionUrl: String, var socialNetworks: java.util.ArrayList<SocialNetwork>,
    var advert: Advert, var streamUrl: String, var sourcesJson: String,
    var popularTags: ArrayList<String>, var website: String
)
