package data

import storage.Cache

class Store(val controller: Controller)

class Controller(val cache: Cache)
