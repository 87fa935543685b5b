/*
 * Holds fixed composable lambdas for labels, a title and button contents, each built once when the
 * object initialises and then reused by reference. Seven of them take a RowScope receiver,
 * matching the row-shaped content slot of Material buttons. The other four are plain slots for
 * titles, a placeholder and a search label.
 */
package pl.solrerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDocumentationKt {

  internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("Zapisz")
  }

  internal val noDescriptionButtonText: @Composable RowScope.() -> Unit = {
    Text("Bez opisu")
  }

  internal val seriesNotePlaceholder: @Composable () -> Unit = {
    Text("co dokumentujesz")
  }

  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Zamknij")
  }

  /**
   * The title pairs the camera icon with text at a 24 dp icon size.
   */
  internal val documentationTitle: @Composable () -> Unit = {
    IcText(R.drawable.ic_camera, "Dokumentacja", iconSize = 24.dp)
  }

  internal val changePlaceButtonText: @Composable RowScope.() -> Unit = {
    Text("Zmień")
  }

  /**
   * The icon is drawn at 20 dp, smaller than the title's, and an 8 dp spacer keeps it apart from
   * the text.
   */
  internal val cameraButtonContent: @Composable RowScope.() -> Unit = {
    Ic(R.drawable.ic_camera, 20.dp)
    Spacer(Modifier.size(8.dp))
    Text("Aparat")
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Anuluj")
  }

  internal val placePickerTitle: @Composable () -> Unit = {
    Text("Na którym obiekcie?")
  }

  internal val noPlaceButtonText: @Composable RowScope.() -> Unit = {
    Text(
      "Bez obiektu – folder od miejscowości"
    )
  }

  internal val searchLabel: @Composable () -> Unit = {
    Text("Szukaj")
  }
}
