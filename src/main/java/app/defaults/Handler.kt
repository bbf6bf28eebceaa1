package app.defaults

object Handler
