/*
 * Holds a user's ID, display name and email address.
 */
package com.example.mytrekking

data class UserProfile(val ID : String, val name: String, val email: String)
