/*
 * Holder object grouping a single ImageView reference.
 */
package lanrero.live.lanrero;

import android.widget.ImageView;

class ViewHolder {
    ImageView imageView;
}
