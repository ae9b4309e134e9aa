// Host fix, not a stand-in for the app: Robolectric's built-in ShadowTabHost keeps tabs in its own list and adds
// no tab views to the TabWidget. These empty shadows take its place so that Android's own TabHost and TabSpec run.
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
