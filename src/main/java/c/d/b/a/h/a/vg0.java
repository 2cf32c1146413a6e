/*
 * Builds and holds a large graph of we3 objects, all wired once in the constructor from the parent
 * sg0, the module arguments and earlier fields of the same graph. Each we3 is either stored as
 * built or wrapped in le3, and many are grouped into key maps (pe3, oe3) or two-part sets (te3,
 * se3) that later constructors take as single dependencies. The order of assignments matters
 * because later objects read earlier fields. The overriding methods then expose selected roots: m2
 * through c(), l1 through d(), f through f(), plus the settings module's o field, a vr0-derived
 * value and a fresh tg0 per request.
 */
package c.d.b.a.h.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Every we3 field is final and public, so each is assigned exactly once in the constructor and
 * never replaced afterwards.
 */
public final class vg0 extends nl0 {

    // Our instance
    public final vg0 d = this;

    // Link to the parent component
    public final sg0 c_4;

    // Instance parameters
    public final or0 a;
    /**
     * b is kept after construction because e() reads its o field directly.
     */
    public final lw0 b;

    /**
     * e is built from appContext and is shared by many later providers, so it must stay among the
     * first assignments.
     */
    public final we3 e;
    public final we3 f;
    public final we3 g;
    public final we3 h;
    public final we3 i;
    public final we3 j;
    public final we3 k;
    public final we3 l;
    public final we3 m;
    public final we3 n;
    public final we3 o;
    public final we3 p;
    public final we3 q;
    public final we3 r;
    public final we3 s;
    public final we3 t;
    public final we3 u;
    public final we3 v;
    public final we3 w;
    public final we3 x;
    public final we3 y;
    public final we3 z;
    public final we3 A;
    public final we3 B;
    public final we3 C;
    public final we3 D;
    public final we3 E;
    public final we3 F;
    public final we3 G;
    public final we3 H;
    public final we3 I;
    public final we3 J;
    public final we3 K;
    public final we3 L;
    public final we3 M;
    public final we3 N;
    public final we3 O;
    public final we3 P;
    public final we3 Q;
    public final we3 R;
    public final we3 S;
    public final we3 T;
    public final we3 U;
    public final we3 V;
    public final we3 W;
    public final we3 X;
    public final we3 Y;
    public final we3 Z;
    public final we3 a0;
    public final we3 b0;
    public final we3 c0;
    public final we3 d0;
    public final we3 e0;
    public final we3 f0;
    public final we3 g0;
    public final we3 h0;
    public final we3 i0;
    public final we3 j0;
    public final we3 k0;
    public final we3 l0;
    public final we3 m0;
    public final we3 n0;
    public final we3 o0;
    public final we3 p0;
    public final we3 q0;
    public final we3 r0;
    public final we3 s0;
    public final we3 t0;
    public final we3 u0;
    public final we3 v0;
    public final we3 w0;
    public final we3 x0;
    public final we3 y0;
    public final we3 z0;
    public final we3 A0;
    public final we3 B0;
    public final we3 C0;
    public final we3 D0;
    public final we3 E0;
    public final we3 F0;
    public final we3 G0;
    public final we3 H0;
    public final we3 I0;
    public final we3 J0;
    public final we3 K0;
    public final we3 L0;
    public final we3 M0;
    public final we3 N0;
    public final we3 O0;
    public final we3 P0;
    public final we3 Q0;
    public final we3 R0;
    public final we3 S0;
    public final we3 T0;
    public final we3 U0;
    public final we3 V0;
    public final we3 W0;
    public final we3 X0;
    public final we3 Y0;
    public final we3 Z0;
    public final we3 a1;
    public final we3 b1;
    public final we3 c1;
    public final we3 d1;
    public final we3 e1;
    public final we3 f1;
    public final we3 g1;
    public final we3 h1;
    public final we3 i1;
    public final we3 j1;
    public final we3 k1;
    public final we3 l1;
    public final we3 m1;
    public final we3 n1;
    public final we3 o1;
    public final we3 p1;
    public final we3 q1;
    public final we3 r1;
    public final we3 s1;
    public final we3 t1;
    public final we3 u1;
    public final we3 v1;
    public final we3 w1;
    public final we3 x1;
    public final we3 y1;
    public final we3 z1;
    public final we3 A1;
    public final we3 B1;
    public final we3 C1;
    public final we3 D1;
    public final we3 E1;
    public final we3 F1;
    public final we3 G1;
    public final we3 H1;
    public final we3 I1;
    public final we3 J1;
    public final we3 K1;
    public final we3 L1;
    public final we3 M1;
    public final we3 N1;
    public final we3 O1;
    public final we3 P1;
    public final we3 Q1;
    public final we3 R1;
    public final we3 S1;
    public final we3 T1;
    public final we3 U1;
    public final we3 V1;
    public final we3 W1;
    public final we3 X1;
    public final we3 Y1;
    public final we3 Z1;
    public final we3 a2;
    public final we3 b2;
    public final we3 c2;
    public final we3 d2;
    public final we3 e2;
    public final we3 f2;
    public final we3 g2;
    public final we3 h2;
    public final we3 i2;
    public final we3 j2;
    public final we3 k2;
    public final we3 l2;
    public final we3 m2;
    public final we3 n2;
    public final we3 o2;
    public final we3 p2;
    public final we3 q2;
    public final we3 r2;
    public final we3 s2;
    public final we3 t2;
    public final we3 u2;
    public final we3 v2;
    public final we3 w2;
    public final we3 x2;
    public final we3 y2;
    public final we3 z2;
    public final we3 A2;
    public final we3 B2;
    public final we3 C2;
    public final we3 D2;
    public final we3 E2;
    public final we3 F2;
    public final we3 G2;
    public final we3 H2;
    public final we3 I2;
    public final we3 J2;
    public final we3 K2;
    public final we3 L2;
    public final we3 M2;
    public final we3 N2;
    public final we3 O2;
    public final we3 P2;
    public final we3 Q2;
    public final we3 R2;
    public final we3 S2;
    public final we3 T2;
    public final we3 U2;
    public final we3 V2;
    public final we3 W2;

    /**
     * Java rejects reading a blank final field, by simple name or through this, before it is
     * definitely assigned. A reordering that reads a field before it is set therefore fails to
     * compile, but a reordering that compiles can still pass other objects to later constructors.
     */
    public vg0(sg0 parentComponent, kp0 scope, sb2 configurationModule, vq0 offlineModule, fc1 timerModule, lw0 settingsModule, or0 appContext, dr1 appRequestModule, ka2 crashModule, x72 exceptionHandlerModule, b72 coroutineExceptionHandlerModule) {
        this.c_4 = parentComponent;
        this.a = appContext;
        this.b = settingsModule;

        // Each provider below is wrapped once; an already wrapped one is kept as is
        we3 provider;

        this.e = new vr0(appContext);
        provider = new yf2(parentComponent.I);
        Object marker = le3.a;
        // Keeps an object that is already an le3 and wraps anything else, so no provider ends up
        // inside two le3 layers; the same check repeats after every provider assignment below.
        this.f = provider instanceof le3 ? provider : new le3(provider);
        provider = cg1.a;
        this.g = provider instanceof le3 ? provider : new le3(provider);
        provider = new nb1(parentComponent.A, parentComponent.i0, this.e, g, ql0.a);
        this.h = provider instanceof le3 ? provider : new le3(provider);
        this.i = new yg1(parentComponent.V, parentComponent.i, parentComponent.j, this.e, hd2.a, ql0.a, f, this.h);
        this.j = new fg1(parentComponent.i);
        provider = hg1.a;
        this.k = provider instanceof le3 ? provider : new le3(provider);
        provider = new u91(parentComponent.i, this.j, parentComponent.j, ol0.a, k);
        this.l = provider instanceof le3 ? provider : new le3(provider);
        provider = ba1.a;
        this.m = provider instanceof le3 ? provider : new le3(provider);
        provider = da1.a;
        this.n = provider instanceof le3 ? provider : new le3(provider);
        int mapMarker = pe3.b;
        // LinkedHashMap keeps insertion order, so o holds SIGNALS first and RENDERER second; p
        // then pairs o with l.
        LinkedHashMap rendererMap = new LinkedHashMap<>(c.d.b.a.d.a_2.A2(2));
        rendererMap.put(fe2.SIGNALS, m);
        rendererMap.put(fe2.RENDERER, n);
        this.o = new pe3(rendererMap);
        this.p = new za1(l, this.o);
        provider = new fa1(hd2.a, this.p);
        this.q = provider instanceof le3 ? provider : new le3(provider);
        int setMarker = te3.a;
        ArrayList adapters = new ArrayList<>(2);
        adapters.add(ib1.a);
        adapters.add(kb1.a);
        // r gets a two-element first list (ib1.a, kb1.a) and an empty second list.
        this.r = new te3(adapters, Collections.emptyList());
        provider = new wb1(this.h, this.r, parentComponent.s);
        this.s = provider instanceof le3 ? provider : new le3(provider);
        ArrayList adapterTypes = new ArrayList<>(1);
        adapterTypes.add(al1.a);
        this.t = new te3(adapterTypes, Collections.emptyList());
        provider = new jg1(k);
        this.u = provider instanceof le3 ? provider : new le3(provider);
        provider = new el1(t, this.u);
        this.v = provider instanceof le3 ? provider : new le3(provider);
        provider = new hb1(this.s, hd2.a, this.v);
        this.w = provider instanceof le3 ? provider : new le3(provider);
        provider = new rc1(parentComponent.j0, parentComponent.V);
        this.x = provider instanceof le3 ? provider : new le3(provider);
        this.y = new oc1(timerModule, this.x, hd2.a);
        provider = sl1.a;
        this.z = provider instanceof le3 ? provider : new le3(provider);
        this.A = new jl1(parentComponent.i);
        this.B = new nl1(A, parentComponent.r);
        this.C = new wl1(B, parentComponent.k0);
        this.D = new dm1(this.z, C);
        provider = new hl1(D, hd2.a);
        this.E = provider instanceof le3 ? provider : new le3(provider);
        // The two lists are filled in alternating steps, but each keeps its own order: handlers
        // holds w then E, handlerCollections holds q then y. F receives both, and G and H are
        // built on top of F.
        ArrayList handlers = new ArrayList<>(2);
        ArrayList handlerCollections = new ArrayList<>(2);
        handlerCollections.add(this.q);
        handlers.add(w);
        handlerCollections.add(y);
        handlers.add(E);
        this.F = new te3(handlers, handlerCollections);
        this.G = new pe2(F);
        provider = new oe2(hd2.a, parentComponent.o, G);
        this.H = provider instanceof le3 ? provider : new le3(provider);
        this.I = new xj0(parentComponent.s0);
        this.J = new qj0(parentComponent.R);
        LinkedHashMap bridgeMap = new LinkedHashMap<>(c.d.b.a.d.a_2.A2(2));
        bridgeMap.put("setAppMeasurementNPA", I);
        bridgeMap.put("setInspectorServerData", J);
        this.K = new pe3(bridgeMap);
        provider = new qr0(appContext, parentComponent.i);
        this.L = provider instanceof le3 ? provider : new le3(provider);
        this.M = new zj0(L);
        this.N = new uj0(parentComponent.r0);
        provider = new kj0(parentComponent.k0);
        this.O = provider instanceof le3 ? provider : new le3(provider);
        this.P = new mj0(parentComponent.k0);
        this.Q = new sj0(parentComponent.i);
        this.R = new oj0(parentComponent.R);
        this.S = new bk0(parentComponent.R);
        // The capacity hint 7 matches the seven keys put below; M, N and Q wrap L or parent
        // fields, and O is the only one of the seven wrapped in le3.
        LinkedHashMap bridgeRegistry = new LinkedHashMap<>(c.d.b.a.d.a_2.A2(7));
        bridgeRegistry.put("setCookie", M);
        bridgeRegistry.put("setRenderInBrowser", N);
        bridgeRegistry.put("contentUrlOptedOutSetting", O);
        bridgeRegistry.put("contentVerticalOptedOutSetting", P);
        bridgeRegistry.put("setAppMeasurementConsentConfig", Q);
        bridgeRegistry.put("setInspectorGesture", R);
        bridgeRegistry.put("setTestMode", S);
        this.T = new pe3(bridgeRegistry);
        // U takes K with two entries and T with seven, so nine string-keyed entries reach m2
        // through U.
        this.U = new gj0(K, T);
        this.V = new yq1(parentComponent.t0, parentComponent.u, parentComponent.a0, parentComponent.p);
        provider = new pr0(appContext, g);
        this.W = provider instanceof le3 ? provider : new le3(provider);
        provider = new er1(appRequestModule, parentComponent.s, V, W, parentComponent.Z);
        this.X = provider instanceof le3 ? provider : new le3(provider);
        provider = new vb2(parentComponent.i, parentComponent.i0);
        this.Y = provider instanceof le3 ? provider : new le3(provider);
        this.Z = new tb2(configurationModule, Y);
        // a0 wraps the exception-handler module argument itself; both b0 and E0 are built from it.
        this.a0 = ne3.b(exceptionHandlerModule);
        provider = new la1(l, this.a0);
        this.b0 = provider instanceof le3 ? provider : new le3(provider);
        provider = new w91(b0, hd2.a);
        this.c0 = provider instanceof le3 ? provider : new le3(provider);
        provider = new db1(this.h, parentComponent.A);
        this.d0 = provider instanceof le3 ? provider : new le3(provider);
        provider = new xk1(this.u, parentComponent.p, parentComponent.i0);
        this.e0 = provider instanceof le3 ? provider : new le3(provider);
        provider = new fb1(d0, hd2.a, e0);
        this.f0 = provider instanceof le3 ? provider : new le3(provider);
        this.g0 = new hc1(timerModule, this.x, hd2.a);
        this.h0 = new tw0(settingsModule);
        provider = new de1(parentComponent.R, this.e, g);
        this.i0 = provider instanceof le3 ? provider : new le3(provider);
        this.j0 = new ce1(this.i0, hd2.a);
        this.k0 = new zf1(L);
        provider = new eg1(L, this.k0);
        this.l0 = provider instanceof le3 ? provider : new le3(provider);
        provider = new xf1(H, L);
        this.m0 = provider instanceof le3 ? provider : new le3(provider);
        this.n0 = new fy1(hd2.a);
        this.o0 = new ny1(this.n0, parentComponent.o);
        provider = new rp0(parentComponent.s, parentComponent.i0, this.e);
        this.p0 = provider instanceof le3 ? provider : new le3(provider);
        provider = new tp0(parentComponent.s, p0);
        this.q0 = provider instanceof le3 ? provider : new le3(provider);
        this.r0 = new tr0(appContext, this.q0);
        this.s0 = new ox1(this.r0, parentComponent.z, this.q0, Y, this.e, this.h);
        this.t0 = new lw1(parentComponent.n0, this.e, parentComponent.i, parentComponent.h0);
        this.u0 = new zv1(parentComponent.s, this.e);
        // The sizes (1, 0) match what is added: one entry, ql0.a, in list a and none in list b.
        // The built v0 is shared by w0 and z0.
        se3 listeners = new se3(1, 0);
        listeners.a.add(ql0.a);
        this.v0 = listeners.c();
        this.w0 = new h02(hd2.a, parentComponent.i, this.v0);
        this.x0 = new ww1(hd2.a, parentComponent.v, parentComponent.J, parentComponent.o0);
        this.y0 = new wy1(L, hd2.a);
        this.z0 = new pw1(this.v0);
        this.A0 = new rr0(appContext);
        this.B0 = new p02(hd2.a, A0);
        this.C0 = new sy1(parentComponent.i, hd2.a);
        this.D0 = new l02(this.k0, this.l0);
        this.E0 = new x12(this.a0);
        this.F0 = new ax1(hd2.a, this.e, parentComponent.j, parentComponent.i0);
        this.G0 = new sx1(hd2.a, parentComponent.i);
        provider = new wf1(parentComponent.W, parentComponent.i, hd2.a);
        this.H0 = provider instanceof le3 ? provider : new le3(provider);
        this.I0 = new hw1(H0, hd2.a);
        this.J0 = new u12(hd2.a, parentComponent.i, parentComponent.j);
        this.K0 = new q22(hd2.a, parentComponent.i);
        this.L0 = new rz1(hd2.a);
        this.M0 = new q12(parentComponent.K, hd2.a, parentComponent.i);
        this.N0 = new az1(hd2.a);
        this.O0 = new vz1(hd2.a, parentComponent.r0);
        this.P0 = new ex1(hd2.a, parentComponent.h0);
        provider = new ht1(parentComponent.v);
        this.Q0 = provider instanceof le3 ? provider : new le3(provider);
        this.R0 = new f12(hd2.a, parentComponent.o, ql0.a, parentComponent.x, L, this.e, Q0, parentComponent.v, parentComponent.E);
        this.S0 = new b22(hd2.a, parentComponent.i);
        this.T0 = ne3.b(coroutineExceptionHandlerModule);
        this.U0 = new zx1(T0);
        this.V0 = new w02(k, g);
        this.W0 = new jy1(hd2.a, parentComponent.L, this.e, ql0.a);
        this.X0 = new mz1(hd2.a, parentComponent.R);
        this.Y0 = new m12(hd2.a, parentComponent.o, ql0.a, L, this.e, parentComponent.V);
        this.Z0 = new ez1(hd2.a, this.e);
        this.a1 = new kx1(parentComponent.i, parentComponent.h0, parentComponent.o, hd2.a);
        this.b1 = new dw1(hd2.a, this.e, parentComponent.g0);
        this.c1 = new rv1(parentComponent.i);
        this.d1 = new t02(parentComponent.i, hd2.a, this.e, parentComponent.j);
        // The sizes (35, 1) match the adds: o0 is the single entry in list b, and list a receives
        // 35 entries, including the parent's n0 and q0 in their listed positions.
        se3 actions = new se3(35, 1);
        actions.b.add(this.o0);
        actions.a.add(this.s0);
        actions.a.add(this.t0);
        actions.a.add(this.u0);
        actions.a.add(w0);
        actions.a.add(x0);
        actions.a.add(y0);
        actions.a.add(z0);
        actions.a.add(B0);
        actions.a.add(C0);
        actions.a.add(D0);
        actions.a.add(E0);
        actions.a.add(F0);
        actions.a.add(G0);
        actions.a.add(I0);
        actions.a.add(J0);
        actions.a.add(this.c_4.n0);
        actions.a.add(K0);
        actions.a.add(this.c_4.q0);
        actions.a.add(L0);
        actions.a.add(M0);
        actions.a.add(N0);
        actions.a.add(O0);
        actions.a.add(P0);
        actions.a.add(R0);
        actions.a.add(S0);
        actions.a.add(U0);
        actions.a.add(V0);
        actions.a.add(W0);
        actions.a.add(X0);
        actions.a.add(Y0);
        actions.a.add(Z0);
        actions.a.add(this.a1);
        actions.a.add(this.b1);
        actions.a.add(c1);
        actions.a.add(d1);
        this.e1 = actions.c();
        // f1 depends on the 35-entry set e1 and on f, and is itself a dependency of g1.
        this.f1 = new h22(parentComponent.i, hd2.a, this.e1, f, parentComponent.a0);
        // g1 gathers eleven dependencies, among them H, k0, l0, m0 and f1. h1 and m2 both read it,
        // so it must be set before either.
        this.g1 = new kr0(H, parentComponent.j, this.k0, this.j, ag1.a, this.l0, m0, parentComponent.k0, k, f1, this.e);
        this.h1 = new bm1(parentComponent.i, g1, this.z, B, parentComponent.k0);
        provider = new pl1(h1, parentComponent.k0);
        this.i1 = provider instanceof le3 ? provider : new le3(provider);
        provider = new fl1(this.i1, hd2.a);
        this.j1 = provider instanceof le3 ? provider : new le3(provider);
        // The sizes (5, 2) match the adds: Z, c0, f0, j0 and j1 go to list a, while the
        // timer-module object g0 and the settings-module object h0 go to list b.
        se3 pageHandlers = new se3(5, 2);
        pageHandlers.a.add(Z);
        pageHandlers.a.add(c0);
        pageHandlers.a.add(f0);
        pageHandlers.b.add(this.g0);
        pageHandlers.b.add(this.h0);
        pageHandlers.a.add(this.j0);
        pageHandlers.a.add(this.j1);
        this.k1 = pageHandlers.c();
        // l1 combines the settings module with the seven-entry set k1 and is the object d()
        // unwraps.
        provider = new mw0(settingsModule, k1);
        this.l1 = provider instanceof le3 ? provider : new le3(provider);
        this.m1 = new ur0(appContext);
        provider = na2.a;
        this.n1 = provider instanceof le3 ? provider : new le3(provider);
        provider = new og2(X, parentComponent.j, this.r0, parentComponent.z, L, m1, n1, parentComponent.s, parentComponent.W);
        this.o1 = provider instanceof le3 ? provider : new le3(provider);
        // p1 wraps this component through d; q1, w1 and A1 take p1, so they receive this component
        // as a dependency.
        this.p1 = ne3.a(d);
        this.q1 = new co1(L, this.p1);
        this.r1 = new es1(Q0);
        this.s1 = new sl0(H, parentComponent.l0, q1, r1);
        provider = new ho(parentComponent.i, parentComponent.o, parentComponent.u0, f);
        this.t1 = provider instanceof le3 ? provider : new le3(provider);
        this.u1 = new er0(parentComponent.E0);
        provider = new a91(ni0.a, L, parentComponent.W, t1, parentComponent.j, parentComponent.X, l, u1);
        this.v1 = provider instanceof le3 ? provider : new le3(provider);
        this.w1 = new vn1(this.p1, L, parentComponent.q, this.v1, this.e, parentComponent.j, tt.a);
        this.x1 = new wr0(appContext);
        this.y1 = new fx0(settingsModule);
        this.z1 = new oq1(parentComponent.V, this.x1, y1, X, W);
        this.A1 = new zn1(L, this.p1, hd2.a);
        this.B1 = new ls1(H, parentComponent.l0, parentComponent.v0, A1);
        // The size 4 matches the four renderer keys. The first entry is null-checked and put into
        // the map directly, while the other three go through renderers.a; C1 is the built map that
        // D1 and then E1 consume.
        oe3 renderers = new oe3(4);
        Objects.requireNonNull(this.s1, "provider");
        renderers.a.put("RtbRendererAppOpenInterstitial", this.s1);
        renderers.a("FirstPartyRendererAppOpenInterstitial", w1);
        renderers.a("RecursiveRendererAppOpenInterstitial", this.z1);
        renderers.a("ThirdPartyRendererAppOpenInterstitial", B1);
        this.C1 = renderers.b();
        provider = new eo0(C1);
        this.D1 = provider instanceof le3 ? provider : new le3(provider);
        this.E1 = new cr1(sg0.N(this.c_4), H, X, l1, this.o1, sg0.J(this.c_4), D1, hd2.a, sg0.X(this.c_4), W, f);
        this.F1 = new qp0(scope, this.q0);
        // From here on, le3.b is called on newly built objects instead of the inline instanceof
        // check used above.
        this.G1 = le3.b(new y91(b0, hd2.a));
        // The counts (2, 0) match the calls: F1 and G1 both go through b(), and a() is not called.
        se3 actionSetList = te3.a(2, 0);
        actionSetList.b(F1);
        actionSetList.b(G1);
        this.H1 = actionSetList.c();
        this.I1 = le3.b(new fw0(H1));
        // J1 is built from null rather than from a module argument, and is passed to m2 as is.
        this.J1 = ne3.b(null);
        this.K1 = new jh1(sg0.N(this.c_4));
        this.L1 = new tk1(sg0.R(this.c_4));
        this.M1 = new ak1(sg0.N(this.c_4), hd2.a, gg0.a, sg0.Z(this.c_4), L1, sg0.L(this.c_4), dg0.a, sg0.O(this.c_4));
        this.N1 = new di1(hd2.a, K1, M1, sg0.O(this.c_4), sg0.N(this.c_4), sg0.I(this.c_4));
        this.O1 = new gg1(L);
        this.P1 = new sf1(md2.a, hd2.a, O1, M1);
        this.Q1 = new tg1(sg0.N(this.c_4), this.e, P1, hd2.a, sg0.X(this.c_4), this.z, f);
        // tokenRegistry holds the single entry Q1, and R1 is its built form that e2 consumes.
        qe3 tokenRegistry = re3.a();
        tokenRegistry.a(Q1);
        this.R1 = tokenRegistry.b();
        this.S1 = new pp0(scope, this.q0);
        this.T1 = le3.b(new aa1(b0, hd2.a));
        this.U1 = le3.b(new uq0(sg0.N(this.c_4), this.e, sg0.I(this.c_4), sg0.A(this.c_4), sg0.B(this.c_4), sg0.O(this.c_4), ql0.a));
        this.V1 = le3.b(new xq0(offlineModule, U1));
        this.W1 = le3.b(new eb1(d0, hd2.a, e0));
        this.X1 = new kc1(timerModule, this.x, hd2.a);
        this.Y1 = new cx0(settingsModule);
        this.Z1 = new be1(this.i0, hd2.a);
        this.a2 = new lh1(sg0.N(this.c_4), sg0.Y(this.c_4));
        this.b2 = le3.b(new yf1(this.a2, hd2.a));
        // The counts (6, 2) match the calls: six b() calls (S1, T1, V1, W1, Z1, b2) and two a()
        // calls, for the timer-module X1 and the settings-module Y1.
        se3 tokenQueue = te3.a(6, 2);
        tokenQueue.b(S1);
        tokenQueue.b(T1);
        tokenQueue.b(V1);
        tokenQueue.b(W1);
        tokenQueue.a(X1);
        tokenQueue.a(Y1);
        tokenQueue.b(Z1);
        tokenQueue.b(this.b2);
        this.c2 = tokenQueue.c();
        this.d2 = new yu0(c2);
        this.e2 = new ph1(R1, hd2.a, d2);
        this.f2 = new hj1(sg0.N(this.c_4), sg0.X(this.c_4));
        this.g2 = new oi1(md2.a, hd2.a, f2);
        this.h2 = new ui1(hd2.a, g2, H);
        this.i2 = new ej1(sg0.N(this.c_4), sg0.X(this.c_4));
        this.j2 = new kk1(sg0.N(this.c_4), sg0.G(this.c_4), sg0.F(this.c_4), dg0.a, L1, hd2.a, gg0.a);
        this.k2 = new ii1(md2.a, hd2.a, this.i2, this.j2);
        this.l2 = new bj1(d2, k2, H, this.e, sg0.I(this.c_4), sg0.O(this.c_4), f, sg0.N(this.c_4), hd2.a);
        // m2 is the widest root in the graph and takes fourteen dependencies, so every object it
        // names must already be assigned here; c() unwraps it.
        this.m2 = le3.b(new jp0(this.i, this.e, H, U, E1, I1, J1, N1, g1, hd2.a, this.e2, W, h2, l2));
        this.n2 = new ic1(timerModule, this.x, hd2.a);
        this.o2 = new nw0(settingsModule);
        this.p2 = new mp0(scope, this.q0);
        this.q2 = new gc1(timerModule, this.x, hd2.a);
        this.r2 = new ww0(settingsModule);
        this.s2 = new sr0(appContext);
        this.t2 = new np0(scope, this.q0);
        this.u2 = le3.b(new x91(b0, hd2.a));
        this.v2 = new nc1(timerModule, this.x, hd2.a);
        this.w2 = new vw0(settingsModule);
        this.x2 = new bx0(settingsModule);
        this.y2 = new lp0(scope, this.q0);
        this.z2 = le3.b(new v91(b0, hd2.a));
        this.A2 = new mc1(timerModule, this.x, hd2.a);
        this.B2 = new sw0(settingsModule);
        this.C2 = new hx0(settingsModule);
        this.D2 = new ex0(settingsModule);
        this.E2 = le3.b(new op0(scope, this.q0));
        this.F2 = le3.b(new z91(b0, hd2.a));
        this.G2 = le3.b(new gb1(d0, hd2.a, e0));
        this.H2 = new jc1(timerModule, this.x, hd2.a);
        this.I2 = new xw0(settingsModule);
        this.J2 = new ow0(settingsModule);
        this.K2 = le3.b(new gl1(this.i1, hd2.a));
        this.L2 = new lc1(timerModule, this.x, hd2.a);
        this.M2 = new dx0(settingsModule);
        // The counts (0, 2) match two a() calls, for the timer-module L2 and the settings-module
        // M2; O2 wraps the result.
        se3 tokenPolicy = te3.a(0, 2);
        tokenPolicy.a(L2);
        tokenPolicy.a(M2);
        this.N2 = tokenPolicy.c();
        this.O2 = le3.b(new uv0(N2));
        this.P2 = new pw0(settingsModule);
        this.Q2 = new jx0(settingsModule);
        this.R2 = new uw0(settingsModule);
        this.S2 = new zw0(settingsModule);
        // The counts (0, 1) match the one a() call for S2; U2 wraps the built T2.
        se3 tokenSerializer = te3.a(0, 1);
        tokenSerializer.a(S2);
        this.T2 = tokenSerializer.c();
        this.U2 = le3.b(new au0(T2));
        this.V2 = new gx0(settingsModule);
        this.W2 = new rw0(settingsModule);
    }

    @Override
    public final ll0 a(po0 request, lz0 dispatchReporter, ml0 rendererScopeRegistrar) {
        return new tg0(c_4, d, request, dispatchReporter, rendererScopeRegistrar);
    }

    @Override
    public final ip0 c() {
        // Unwraps m2 with c() and casts the result to ip0; m2 is an le3 built through le3.b.
        return (ip0) m2.c();
    }

    @Override
    public final gs0 d() {
        // Unwraps l1, which is built from the settings module and the page handler set k1, and
        // casts the result to gs0.
        return (gs0) l1.c();
    }

    @Override
    public final p72 e() {
        // Reads the o field of the stored settings module directly, without going through any we3
        // in this graph.
        return b.o;
    }

    @Override
    public final xf2 f() {
        return (xf2) f.c();
    }

    @Override
    public final ua2 h() {
        // Calls vr0.b with the stored appContext directly instead of going through field e, which
        // is also a vr0 built from the same context.
        return vr0.b(a);
    }
}
