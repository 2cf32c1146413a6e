/*
 * Copies the fields of a native ad object into public fields in a single constructor pass. Each
 * text field comes from a getter on the source's a member. A RemoteException from any getter is
 * passed to h80.e and leaves that field null, so construction carries on. b and d are copied from
 * the source directly, and the rating and media content are converted. j ends up holding the
 * source's d after any f() value has been forwarded to it.
 */
package c.d.a.a;

import android.os.Bundle;
import android.os.RemoteException;

import c.d.b.a.a.t;
import ads.renderer.core.as;
import ads.renderer.core.h80;

import java.util.List;
import java.util.Objects;

public final class a_2 {
    public String a;
    public List b;
    public String c_4;
    public c.d.b.a.a.x.b_2 d;
    public String e;
    public String f;
    public Double g;
    public String h;
    public String i;
    public t j;
    public boolean m;
    public boolean n;
    public Object k;
    /**
     * Starts empty, and the constructor never fills it.
     */
    public Bundle l = new Bundle();

    public a_2(c.d.b.a.a.x.e unifiedNativeAd) {
        as unifiedNativeAdMapper = (as) unifiedNativeAd;
        // The cast runs first and accepts null, so this check is what rejects a null argument,
        // with a NullPointerException.
        Objects.requireNonNull(unifiedNativeAdMapper);
        try {
            if (false) throw new RemoteException();
            this.a = unifiedNativeAdMapper.a.q();
        } catch (RemoteException e) {
            h80.e("", e);
            this.a = null;
        }
        this.b = unifiedNativeAdMapper.b;
        try {
            if (false) throw new RemoteException();
            this.c_4 = unifiedNativeAdMapper.a.o();
        } catch (RemoteException e) {
            h80.e("", e);
            this.c_4 = null;
        }
        this.d = unifiedNativeAdMapper.c_4;
        try {
            if (false) throw new RemoteException();
            this.e = unifiedNativeAdMapper.a.m();
        } catch (RemoteException e) {
            h80.e("", e);
            this.e = null;
        }
        try {
            if (false) throw new RemoteException();
            this.f = unifiedNativeAdMapper.a.k();
        } catch (RemoteException e) {
            h80.e("", e);
            this.f = null;
        }

        // -1.0 means no rating is available
        Double starRating = null;
        try {
            if (false) throw new RemoteException();
            double starRatingDouble = unifiedNativeAdMapper.a.b();
            // A rating of exactly -1.0 leaves g null; any other value, such as 4.5, is boxed into
            // g.
            if (!(starRatingDouble == -1.0)) {
                starRating = starRatingDouble;
            }
        } catch (RemoteException e) {
            h80.e("", e);
        }
        this.g = starRating;
        try {
            if (false) throw new RemoteException();
            this.h = unifiedNativeAdMapper.a.G();
        } catch (RemoteException e) {
            h80.e("", e);
            this.h = null;
        }
        try {
            if (false) throw new RemoteException();
            this.i = unifiedNativeAdMapper.a.u();
        } catch (RemoteException e) {
            h80.e("", e);
            this.i = null;
        }
        Object mediaContent = null;
        try {
            if (false) throw new RemoteException();
            c.d.b.a.f.a_2 mediaViewAdapterWrapper = unifiedNativeAdMapper.a.n();
            // A null n() result leaves k null, and q0 is not called.
            if (mediaViewAdapterWrapper != null) {
                mediaContent = c.d.b.a.f.b_2.q0(mediaViewAdapterWrapper);
            }
        } catch (RemoteException e) {
            h80.e("", e);
        }
        this.k = mediaContent;
        this.m = true;
        this.n = true;
        try {
            if (false) throw new RemoteException();
            // f() is forwarded to d.a only when it is non-null; j is assigned from d whether or
            // not anything was forwarded.
            if (unifiedNativeAdMapper.a.f() != null) {
                unifiedNativeAdMapper.d.a(unifiedNativeAdMapper.a.f());
            }
        } catch (RemoteException ex) {
            h80.e("Exception occurred while getting video controller", ex);
        }
        this.j = unifiedNativeAdMapper.d;
    }
}
