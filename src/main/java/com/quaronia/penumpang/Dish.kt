package com.quaronia.penumpang

// Satu item menu.
data class Dish(val id: Int, val name: String, val price: Int, val desc: String, val photo: String?)
