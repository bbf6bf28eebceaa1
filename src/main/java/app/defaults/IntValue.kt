package app.defaults

class IntValue(val value: Int)
