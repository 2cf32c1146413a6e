/*
 * Installed by c_2 on each loaded object, it forwards its a() callback to the listener's a and its
 * c() callback to the listener's g, passing the adapter each time.
 */
package c.d.a.a;

import c.d.b.a.a.l;
import ads.renderer.core.hz;

import com.google.ads.mediation.AbstractAdViewAdapter;

public final class d extends l {
	public final AbstractAdViewAdapter a;
	public final c.d.b.a.a.d0.l b;

	public d(AbstractAdViewAdapter adapter, c.d.b.a.a.d0.l listener) {
		this.a = adapter;
		this.b = listener;
	}

	@Override
	public final void a() {
		((hz) this.b).a(this.a);
	}

	@Override
	public final void c() {
		((hz) this.b).g(this.a);
	}
}
