package com.example.mytrekking

/**
 * Data class: equality covers ID, Name and Email together.
 */
data class UserProfile(val ID : String, val Name: String, val Email: String)
