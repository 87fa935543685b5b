/*
 * Holds the file name of the app's local database.
 */
package pl.solrerio.app

const val DB_NAME = "solrerio.db"
