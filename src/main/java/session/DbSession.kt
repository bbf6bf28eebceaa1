package session

class DbSession(val handle: Handle)

class Handle(val context: Any)
