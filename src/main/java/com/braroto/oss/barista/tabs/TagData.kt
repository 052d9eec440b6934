/*
 * Plain holder that pairs a tag's display name with its slug.
 */
package com.braroto.oss.barista.tabs

class TagData(var name: String, var slug: String)
