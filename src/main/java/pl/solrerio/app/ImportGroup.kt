package pl.solrerio.app

// Grupa importowanych przejazdów: liczba, kilometry i zakres czasu.
data class ImportGroup(val kind: String, val name: String, val count: Int, val km: Double, val first: Long?, val last: Long?)
