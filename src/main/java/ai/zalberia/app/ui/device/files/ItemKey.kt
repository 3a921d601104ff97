/*
 * Maps an index to the key function's result for that index and its item; an index outside items
 * throws.
 */
package ai.zalberia.app.ui.device.files

public class ItemKey : Function1<Int, Any> {
  private val key: Function2<Int, Any?, Any>
  private val items: List<Any?>

  public constructor(key: Function2<Int, Any?, Any>, items: List<Any?>) : super() {
    this.key = key
    this.items = items
  }

  override fun invoke(index: Int): Any {
    return key.invoke(index, items.get(index))
  }
}
