/*
 * Receives a load result for the adapter. An error is forwarded to the listener's d. A loaded
 * object is stored in adapter.mInterstitialAd, given a new d callback, and only then reported
 * through f, so the listener sees it already attached.
 */
package c.d.a.a;

import c.d.b.a.a.d0.l;
import c.d.b.a.a.m;
import ads.renderer.core.hz;

import com.google.ads.mediation.AbstractAdViewAdapter;

public final class c_2 extends c.d.b.a.a.c0.b_2 {
	public final AbstractAdViewAdapter a;
	public final l b;

	public c_2(AbstractAdViewAdapter adapter, l listener) {
		this.a = adapter;
		this.b = listener;
	}

	@Override
	public final void a(m adError) {
		((hz) this.b).d(this.a, adError);
	}

	@Override
	public final void b(Object interstitialAdObj) {
		c.d.b.a.a.c0.a_2 interstitialAd = (c.d.b.a.a.c0.a_2) interstitialAdObj;
		this.a.mInterstitialAd = interstitialAd;
		interstitialAd.c(new d(this.a, this.b));
		((hz) this.b).f(this.a);
	}
}
