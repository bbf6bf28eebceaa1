// Stands in for the Firestore SDK's FirebaseFirestore: the files folder, database id and persistence key that clearing reads.
package com.google.firebase.firestore

import java.io.File

class FirebaseFirestore(val b: File, val c: String, val d: String)
