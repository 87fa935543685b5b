/*
 * Declares one constant, TAG, that is private to this file.
 */
package pl.solrerio.app

private const val TAG = "Upload"
