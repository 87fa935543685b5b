/*
 * Runs snake on a 16-wide, 22-tall grid where each cell is one Int, y*16+x. The caller queues
 * turns, calls step every tickMs and reads body, food, score and dead to draw.
 */
package pl.solrerio.app

import kotlin.collections.ArrayDeque
import kotlin.math.max

/**
 * Logika klasycznej gry "wąż" na siatce 16x22. Czysta logika rozgrywki.
 */
internal class SnakeGame(val walls: Boolean) {
    val body = ArrayDeque<Int>()
    private var dir: Pair<Int, Int> = 1 to 0
    private val turns = ArrayDeque<Pair<Int, Int>>()
    var food = 0
    var dead = false
    var score = 0
    var eaten = 0

    init {
        // Snake starts four cells long in row 11 with the head at x 6 heading right, that is cells
        // 182, 181, 180, 179.
        for (x in 6 downTo 3) body.addLast(11 * 16 + x)
        placeFood()
    }

    private fun placeFood() {
        val free = (0 until 16 * 22).filter { it !in body }
        if (free.isNotEmpty()) food = free.random()
    }

    fun turn(d: Pair<Int, Int>) {
        val last = turns.lastOrNull() ?: dir
        // blokuj zawracanie w 180° i ograniczaj kolejkę do 2 wejść
        if (d != last && (d.first != -last.first || d.second != -last.second) && turns.size < 2)
            turns.addLast(d)
    }

    /**
     * Tick shortens by 4 ms per food eaten: 10 eaten gives 135 ms, and from 25 on it stays at 75.
     */
    val tickMs get() = max(75L, 175L - eaten * 4L)

    /** Krok gry. Zwraca: 0 nic, 1 zjadł, 2 koniec. */
    fun step(): Int {
        turns.removeFirstOrNull()?.let { dir = it }
        val head = body.first()
        var x = head % 16 + dir.first
        var y = head / 16 + dir.second
        if (walls) {
            if (x < 0 || x >= 16 || y < 0 || y >= 22) {
                dead = true; return 2
            }
        }
        x = (x + 16) % 16
        y = (y + 22) % 22
        val cell = y * 16 + x
        val grew = cell == food
        // The tail leaves before the collision test, so entering the cell just vacated is legal
        // unless the snake grows.
        if (!grew) body.removeLast()
        if (cell in body) {
            dead = true; return 2
        }
        body.addFirst(cell)
        if (grew) {
            eaten += 1
            // Every fifth food raises the reward: food 1 to 4 give 1 point, food 5 gives 2.
            score += 1 + eaten / 5
            placeFood()
        }
        return if (grew) 1 else 0
    }
}
