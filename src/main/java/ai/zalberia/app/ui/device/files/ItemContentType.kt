package ai.zalberia.app.ui.device.files

public class ItemContentType : Function1<Int, Any?> {
  private val items: List<Any?>

  public constructor(items: List<Any?>) : super() {
    this.items = items
  }

  /**
   * Returning null puts every item in one shared content type.
   */
  override fun invoke(index: Int): Any? {
    // No content type; the lookup only checks the index.
    items.get(index)
    return null
  }
}
