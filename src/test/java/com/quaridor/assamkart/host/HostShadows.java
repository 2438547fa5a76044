package com.quaridor.assamkart.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric 4.18.1: these shadows let a TabActivity's tabs start their
 * ActivityGroups and let a LocalActivityManager's children see their group as parent and finish
 * through it, as on a device. Registered in robolectric.properties.
 */
public final class HostShadows {

	private HostShadows() {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxAuthority {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Override
		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}

		/** As on a device, a child activity's finish goes to its group. */
		@Override
		@Implementation
		protected void finish() {
			super.finish();
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			if (parent != null)
				parent.finishFromChild(real);
		}
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ChildActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ChildActivity {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
