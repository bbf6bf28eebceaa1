package priority

enum class ThreadPriority { DEFAULT, HIGHEST }
