/*
 * Time periods to choose from, each carrying its Polish display label.
 */
package pl.solrerio.app

enum class Period(val label: String) {
    Today("Dziś"), Week("7 dni"), Days30("30 dni"), Month("Miesiąc"), All("Wszystko"),
    Custom("Własny zakres…"),
}
