/*
 * Three member states: none, invited and joined.
 */
package com.sendbird.android.user

enum class MemberState { NONE, INVITED, JOINED }
