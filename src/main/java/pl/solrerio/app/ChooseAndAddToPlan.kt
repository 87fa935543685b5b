package pl.solrerio.app

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** „Do planu” w szczegółach miejsca: dodaje je do dzisiejszego planu dnia i mówi, czy się udało. */
internal suspend fun chooseAndAddToPlan(ctx: Context, p: UserPlace) =
    addPlaceToPlan(ctx, p, mutableStateOf(true), mutableIntStateOf(0))
