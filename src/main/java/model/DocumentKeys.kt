package model

import collection.DocumentKeySet

object DocumentKeys {
    val EMPTY = DocumentKeySet(emptySet())
}
