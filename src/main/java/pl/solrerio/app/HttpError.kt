package pl.solrerio.app

import java.io.IOException

/** Błąd HTTP z kodem odpowiedzi serwera. */
class HttpError(val code: Int, message: String) : IOException(message)
