package pl.solrerio.app

// Akcje dodawania zdjęcia (aparat / galeria) razem ze stanem zajętości.
class PhotoAdder(val busy: Boolean, val camera: () -> Unit, val gallery: () -> Unit)
