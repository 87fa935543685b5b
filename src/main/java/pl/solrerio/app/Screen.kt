package pl.solrerio.app

/**
 * Ekrany aplikacji: [name] to klucz (trafia m.in. do zgłoszeń), [title] – nagłówek na belce.
 * [tab] = ma przycisk na dolnym pasku; pozostałe otwiera ekran „Więcej" albo sygnał z powiadomienia.
 * Nowy ekran: wpis tutaj i gałąź w ScreenContent (SolreRioApp.kt).
 */
enum class Screen(val title: String, val tab: Boolean = false) {
    Trips("Przejazdy", tab = true),
    Places("Lokalizacje", tab = true),
    Plan("Plan dnia", tab = true),
    Tasks("Zadania", tab = true),
    More("Więcej", tab = true),
    Mileage("Kilometrówka"),
    Feedback("Zgłoszenia"),
    Log("Dziennik zdarzeń"),
}
