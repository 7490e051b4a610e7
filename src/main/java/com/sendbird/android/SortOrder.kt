/*
 * Direction of a sort: ascending or descending.
 */
package com.sendbird.android

enum class SortOrder { ASC, DESC }
