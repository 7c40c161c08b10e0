/*
 * A toggle button and a plain button that add no behaviour to their AppCompat bases; both take
 * layout attributes.
 */
package ly.img.android.pesdk.ui.activity.widgets.buttons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatToggleButton

class ExpandToggleButton(context: Context, attrs: AttributeSet?) : AppCompatToggleButton(context, attrs)

class ShutterButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
