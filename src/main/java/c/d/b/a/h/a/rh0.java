/*
 * Builds a fixed graph of we3 objects once, in the constructor, from the module arguments, from
 * fields of the parent sg0 and from fields assigned earlier in the same constructor, so the order
 * of the assignments is also the order of the dependencies. Most objects are wrapped in le3 or
 * gathered into pe3 maps and te3/se3 collections, which are then passed on to later objects. After
 * construction nothing is reassigned; the overridden methods either call c() on one of the stored
 * objects and cast the result, read a stored module, or create a child ph0 that shares this
 * instance and the parent.
 */
package c.d.b.a.h.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Every field is final and set once in the constructor; the six methods at the end are the only
 * behaviour beyond that wiring.
 */
public final class rh0 extends g81 {
    /**
     * Set by its initializer, which runs before the constructor body, so it already refers to this
     * object when it is handed to ne3.a and to every ph0 created by b().
     */
    public final rh0 d = this;
    /**
     * The parent is kept so that b() can pass it on to ph0; the constructor reads it both directly
     * as parent and through this field, and both point to the same object.
     */
    public final sg0 c_4;
    /**
     * Kept only for h(), which passes it to vr0.b rather than reusing the vr0 held in e.
     */
    public final or0 a;
    /**
     * Kept only for e(), which returns its o field.
     */
    public final lw0 b;
    /**
     * Each we3 field below holds one node of the graph; many of them are read again by later
     * nodes, so an earlier field must stay assigned before any line that reads it.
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
    public final we3 X2;
    public final we3 Y2;
    public final we3 Z2;
    public final we3 a3;
    public final we3 b3;
    public final we3 c3;
    public final we3 d3;

    /**
     * The arguments are used as given; parent fields such as i, s and k0 are read directly or
     * through static sg0 accessors. taskModule and stateModule enter the graph only through ne3.b,
     * at c0 and V0.
     */
    public rh0(sg0 parent, kp0 eventsModule, sb2 signalsModule, vq0 mediaModule, fc1 listenersModule, lw0 adModule, or0 requestModule, dr1 serverModule, ka2 unusedModule, x72 taskModule, b72 stateModule) {
        this.c_4 = parent;
        this.a = requestModule;
        this.b = adModule;
        // e wraps the request module and is reused by many later nodes, including i, j, Y0, a1 and
        // q2.
        this.e = new vr0(requestModule);
        // f depends on e, so it has to come after it; f is read later by i, j, x0, T0 and Z1.
        this.f = new k81(this.e);
        // Providers that are not already scoped get wrapped in le3 so they are created only once.
        we3 provider = new yf2(parent.I);
        Object unusedSentinel = le3.a;
        // The instanceof test leaves an object that is already an le3 as it is and wraps anything
        // else, so a wrapper is never nested; the same test, sometimes written negated, appears
        // throughout with the same result.
        this.g = provider instanceof le3 ? provider : new le3(provider);
        provider = cg1.a;
        this.h = provider instanceof le3 ? provider : new le3(provider);
        provider = new nb1(parent.A, parent.i0, this.e, this.h, this.f);
        // i combines two parent fields with e, h and f, and so must follow all three.
        this.i = !(provider instanceof le3) ? new le3(provider) : provider;
        // This one executor-like object is handed to dozens of nodes below instead of each node
        // getting its own.
        id2 executorProvider = hd2.a;
        // j is read only once more, as the first argument of the jp0 built for r2.
        this.j = new yg1(parent.V, parent.i, parent.j, this.e, executorProvider, this.f, this.g, this.i);
        this.k = new fg1(parent.i);
        this.l = new j81(this.e);
        provider = hg1.a;
        this.m = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new u91(parent.i, this.k, parent.j, this.l, this.m);
        this.n = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = ba1.a;
        this.o = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = da1.a;
        this.p = !(provider instanceof le3) ? new le3(provider) : provider;
        int unusedMapConstant = pe3.b;
        // A LinkedHashMap keeps insertion order, so SIGNALS comes before RENDERER when q iterates;
        // the capacity comes from A2 applied to the entry count.
        LinkedHashMap map = new LinkedHashMap<>(c.d.b.a.d.a_2.A2(2));
        map.put(fe2.SIGNALS, this.o);
        map.put(fe2.RENDERER, this.p);
        this.q = new pe3(map);
        // r joins the le3-wrapped n with the two-entry map q, and s then pairs r with the
        // executor.
        this.r = new za1(this.n, this.q);
        provider = new fa1(executorProvider, this.r);
        this.s = !(provider instanceof le3) ? new le3(provider) : provider;
        int unusedSetConstant = te3.a;
        ArrayList list = new ArrayList<>(2);
        List list1 = Collections.emptyList();
        list.add(ib1.a);
        list.add(kb1.a);
        // t is a te3 built from a two-element list (ib1.a, kb1.a) and an empty second list.
        this.t = new te3(list, list1);
        provider = new wb1(this.i, this.t, this.c_4.s);
        this.u = !(provider instanceof le3) ? new le3(provider) : provider;
        ArrayList list2 = new ArrayList<>(1);
        List list3 = Collections.emptyList();
        list2.add(al1.a);
        // v is the same shape with one element, al1.a, and feeds x through el1.
        this.v = new te3(list2, list3);
        provider = new jg1(this.m);
        this.w = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new el1(this.v, this.w);
        this.x = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new hb1(this.u, executorProvider, this.x);
        this.y = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new rc1(parent.j0, parent.V);
        this.z = !(provider instanceof le3) ? new le3(provider) : provider;
        this.A = new oc1(listenersModule, this.z, executorProvider);
        provider = sl1.a;
        this.B = !(provider instanceof le3) ? new le3(provider) : provider;
        this.C = new jl1(parent.i);
        this.D = new nl1(this.C, parent.r);
        this.E = new wl1(this.D, parent.k0);
        this.F = new dm1(this.B, this.E);
        provider = new hl1(this.F, executorProvider);
        this.G = !(provider instanceof le3) ? new le3(provider) : provider;
        ArrayList list4 = new ArrayList<>(2);
        ArrayList list5 = new ArrayList<>(2);
        list5.add(this.s);
        list4.add(this.y);
        list5.add(this.A);
        list4.add(this.G);
        // The adds are interleaved, but each list keeps its own order: list4 holds y then G, and
        // list5 holds s then A.
        this.H = new te3(list4, list5);
        this.I = new pe2(this.H);
        provider = new oe2(executorProvider, this.c_4.o, this.I);
        // J is wrapped once here and then read by many nodes below, such as o0, i1, t1, v1, z1,
        // J1, m2 and q2.
        this.J = !(provider instanceof le3) ? new le3(provider) : provider;
        this.K = new xj0(parent.s0);
        this.L = new qj0(parent.R);
        LinkedHashMap map1 = new LinkedHashMap<>(c.d.b.a.d.a_2.A2(2));
        map1.put("setAppMeasurementNPA", this.K);
        map1.put("setInspectorServerData", this.L);
        this.M = new pe3(map1);
        provider = new qr0(requestModule, this.c_4.i);
        // N wraps the request module together with the parent's i, and it is one of the most
        // widely shared nodes, read by O, m0, n0, o0, A0, T0, a1, s1, u1, x1, D1, T1 and C1.
        this.N = !(provider instanceof le3) ? new le3(provider) : provider;
        this.O = new zj0(this.N);
        this.P = new uj0(parent.r0);
        provider = new kj0(parent.k0);
        this.Q = !(provider instanceof le3) ? new le3(provider) : provider;
        this.R = new mj0(parent.k0);
        this.S = new sj0(parent.i);
        this.T = new oj0(parent.R);
        this.U = new bk0(parent.R);
        // The capacity is computed for seven entries, which matches the seven put calls below.
        LinkedHashMap map2 = new LinkedHashMap<>(c.d.b.a.d.a_2.A2(7));
        map2.put("setCookie", this.O);
        map2.put("setRenderInBrowser", this.P);
        map2.put("contentUrlOptedOutSetting", this.Q);
        map2.put("contentVerticalOptedOutSetting", this.R);
        map2.put("setAppMeasurementConsentConfig", this.S);
        map2.put("setInspectorGesture", this.T);
        map2.put("setTestMode", this.U);
        this.V = new pe3(map2);
        this.W = new gj0(this.M, this.V);
        this.X = new yq1(parent.t0, parent.u, parent.a0, parent.p);
        provider = new pr0(requestModule, this.h);
        // Y is read later by Z, J1, r2 and G1.
        this.Y = provider instanceof le3 ? provider : new le3(provider);
        provider = new er1(serverModule, parent.s, this.X, this.Y, parent.Z);
        this.Z = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new vb2(parent.i, parent.i0);
        this.a0 = !(provider instanceof le3) ? new le3(provider) : provider;
        this.b0 = new tb2(signalsModule, this.a0);
        // ne3.b turns the task module into c0, which d0 and G0 read.
        this.c0 = ne3.b(taskModule);
        provider = new la1(this.n, this.c0);
        // d0 (la1 over n and c0) is the shared input for e0, L1, Y1, B2, G2 and M2, each of which
        // pairs it with the executor.
        this.d0 = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new w91(this.d0, executorProvider);
        this.e0 = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new db1(this.i, this.c_4.A);
        this.f0 = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new xk1(this.w, parent.p, parent.i0);
        this.g0 = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new fb1(this.f0, executorProvider, this.g0);
        // h0 and the le3-wrapped b2 and N2 are all built from the same f0, executor and g0.
        this.h0 = !(provider instanceof le3) ? new le3(provider) : provider;
        this.i0 = new hc1(listenersModule, this.z, executorProvider);
        this.j0 = new tw0(adModule);
        provider = new de1(this.c_4.R, this.e, this.h);
        this.k0 = !(provider instanceof le3) ? new le3(provider) : provider;
        this.l0 = new ce1(this.k0, executorProvider);
        this.m0 = new zf1(this.N);
        provider = new eg1(this.N, this.m0);
        this.n0 = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new xf1(this.J, this.N);
        this.o0 = !(provider instanceof le3) ? new le3(provider) : provider;
        this.p0 = new fy1(executorProvider);
        this.q0 = new ny1(this.p0, parent.o);
        provider = new rp0(parent.s, parent.i0, this.e);
        this.r0 = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new tp0(this.c_4.s, this.r0);
        // s0 is read by t0, u0 and the eventsModule nodes K1, X1, u2, A2, F2 and L2.
        this.s0 = provider instanceof le3 ? provider : new le3(provider);
        this.t0 = new tr0(requestModule, this.s0);
        this.u0 = new ox1(this.t0, parent.z, this.s0, this.a0, this.e, this.i);
        this.v0 = new lw1(parent.n0, this.e, parent.i, parent.h0);
        this.w0 = new zv1(parent.s, this.e);
        se3 builder = new se3(1, 0);
        builder.a.add(this.f);
        // se3(1, 0) is sized for exactly one entry in its a list and none in b; f is that entry,
        // and x0 is then shared by y0 and B0.
        this.x0 = builder.c();
        this.y0 = new h02(executorProvider, parent.i, this.x0);
        this.z0 = new ww1(executorProvider, parent.v, parent.J, parent.o0);
        this.A0 = new wy1(this.N, executorProvider);
        this.B0 = new pw1(this.x0);
        this.C0 = new rr0(requestModule);
        this.D0 = new p02(executorProvider, this.C0);
        this.E0 = new sy1(parent.i, executorProvider);
        this.F0 = new l02(this.m0, this.n0);
        this.G0 = new x12(this.c0);
        this.H0 = new ax1(executorProvider, this.e, parent.j, parent.i0);
        this.I0 = new sx1(executorProvider, parent.i);
        provider = new wf1(parent.W, parent.i, executorProvider);
        this.J0 = !(provider instanceof le3) ? new le3(provider) : provider;
        this.K0 = new hw1(this.J0, executorProvider);
        this.L0 = new u12(executorProvider, parent.i, parent.j);
        this.M0 = new q22(executorProvider, parent.i);
        this.N0 = new rz1(executorProvider);
        this.O0 = new q12(parent.K, executorProvider, parent.i);
        this.P0 = new az1(executorProvider);
        this.Q0 = new vz1(executorProvider, parent.r0);
        this.R0 = new ex1(executorProvider, parent.h0);
        provider = new ht1(parent.v);
        this.S0 = !(provider instanceof le3) ? new le3(provider) : provider;
        this.T0 = new f12(executorProvider, parent.o, this.f, parent.x, this.N, this.e, this.S0, parent.v, parent.E);
        this.U0 = new b22(executorProvider, parent.i);
        // V0 is the second ne3.b result from a module, and W0 is its only reader here.
        this.V0 = ne3.b(stateModule);
        this.W0 = new zx1(this.V0);
        this.X0 = new w02(this.m, this.h);
        this.Y0 = new jy1(executorProvider, parent.L, this.e, this.f);
        this.Z0 = new mz1(executorProvider, parent.R);
        this.a1 = new m12(executorProvider, parent.o, this.f, this.N, this.e, parent.V);
        this.b1 = new ez1(executorProvider, this.e);
        this.c1 = new kx1(parent.i, parent.h0, parent.o, executorProvider);
        this.d1 = new dw1(executorProvider, this.e, parent.g0);
        this.e1 = new rv1(parent.i);
        this.f1 = new t02(parent.i, executorProvider, this.e, parent.j);
        // The two sizes match the adds below: 35 calls to builder.a.add (u0 through f1, counting
        // the two parent nodes n0 and q0) and one call to builder.b.add (q0 of this class).
        builder = new se3(35, 1);
        builder.b.add(this.q0);
        builder.a.add(this.u0);
        builder.a.add(this.v0);
        builder.a.add(this.w0);
        builder.a.add(this.y0);
        builder.a.add(this.z0);
        builder.a.add(this.A0);
        builder.a.add(this.B0);
        builder.a.add(this.D0);
        builder.a.add(this.E0);
        builder.a.add(this.F0);
        builder.a.add(this.G0);
        builder.a.add(this.H0);
        builder.a.add(this.I0);
        builder.a.add(this.K0);
        builder.a.add(this.L0);
        // Two of the entries come from the parent rather than from this instance's own fields.
        builder.a.add(this.c_4.n0);
        builder.a.add(this.M0);
        builder.a.add(this.c_4.q0);
        builder.a.add(this.N0);
        builder.a.add(this.O0);
        builder.a.add(this.P0);
        builder.a.add(this.Q0);
        builder.a.add(this.R0);
        builder.a.add(this.T0);
        builder.a.add(this.U0);
        builder.a.add(this.W0);
        builder.a.add(this.X0);
        builder.a.add(this.Y0);
        builder.a.add(this.Z0);
        builder.a.add(this.a1);
        builder.a.add(this.b1);
        builder.a.add(this.c1);
        builder.a.add(this.d1);
        builder.a.add(this.e1);
        builder.a.add(this.f1);
        // g1 is the result of the 35-plus-1 collection and feeds only h1, which in turn feeds i1.
        this.g1 = builder.c();
        this.h1 = new h22(parent.i, executorProvider, this.g1, this.g, parent.a0);
        // i1 takes eleven inputs, including the shared ag1.a, and is read again by j1 and by the
        // jp0 inside r2.
        this.i1 = new kr0(this.J, parent.j, this.m0, this.k, ag1.a, this.n0, this.o0, parent.k0, this.m, this.h1, this.e);
        this.j1 = new bm1(parent.i, this.i1, this.B, this.D, parent.k0);
        provider = new pl1(this.j1, parent.k0);
        // k1 feeds both l1 here and R2 further down, each paired with the executor.
        this.k1 = !(provider instanceof le3) ? new le3(provider) : provider;
        provider = new fl1(this.k1, executorProvider);
        this.l1 = !(provider instanceof le3) ? new le3(provider) : provider;
        // Sized (5, 2): b0, e0, h0, l0 and l1 go into a, while i0 and j0 go into b.
        builder = new se3(5, 2);
        builder.a.add(this.b0);
        builder.a.add(this.e0);
        builder.a.add(this.h0);
        builder.b.add(this.i0);
        builder.b.add(this.j0);
        builder.a.add(this.l0);
        builder.a.add(this.l1);
        this.m1 = builder.c();
        provider = new mw0(adModule, this.m1);
        // n1 is the object that a() reads from.
        this.n1 = !(provider instanceof le3) ? new le3(provider) : provider;
        this.o1 = new ur0(requestModule);
        provider = na2.a;
        this.p1 = provider instanceof le3 ? provider : new le3(provider);
        provider = new og2(this.Z, parent.j, this.t0, parent.z, this.N, this.o1, this.p1, parent.s, parent.W);
        this.q1 = !(provider instanceof le3) ? new le3(provider) : provider;
        // r1 wraps this instance through d, and it is handed to s1, u1, x1 and D1 so that those
        // can reach this object.
        this.r1 = ne3.a(this.d);
        this.s1 = new cs1(this.N, parent.q, this.r1);
        this.t1 = new ls1(this.J, parent.l0, parent.w, this.s1);
        this.u1 = new hr1(this.N, parent.q, this.r1);
        // v1 is built the same way as t1, but with sg0.U(parent) in place of parent.w and with u1
        // in place of s1.
        this.v1 = new ls1(this.J, parent.l0, sg0.U(parent), this.u1);
        this.w1 = new h81(this.t1, this.v1, this.e);
        this.x1 = new kr1(this.N, this.r1);
        this.y1 = new es1(this.S0);
        this.z1 = new l81(this.J, sg0.S(parent), this.x1, this.y1);
        this.A1 = le3.b(new ho(sg0.N(parent), sg0.X(parent), sg0.P(parent), this.g));
        this.B1 = new er0(sg0.W(parent));
        this.C1 = le3.b(new a91(ni0.a, this.N, sg0.Q(parent), this.A1, sg0.I(parent), sg0.K(parent), this.n, this.B1));
        this.D1 = new wr1(this.N, sg0.I(parent), this.e, sg0.D(parent), this.r1, this.C1, tt.a);
        this.E1 = new wr0(requestModule);
        this.F1 = new fx0(adModule);
        this.G1 = new uq1(sg0.C(parent), this.E1, this.F1, this.o1, this.Z, this.Y);
        oe3 renderers = pe3.a(4);
        // pe3.a(4) is sized for the four named entries put here; H1 maps each name to its node and
        // is then wrapped in eo0 for I1.
        renderers.a("ThirdPartyRenderer", this.w1);
        renderers.a("RtbRendererRewarded", this.z1);
        renderers.a("FirstPartyRenderer", this.D1);
        renderers.a("RecursiveRenderer", this.G1);
        this.H1 = renderers.b();
        this.I1 = le3.b(new eo0(this.H1));
        // J1 gathers n1, q1, I1 and Z together with parent nodes; r2 is its only reader here.
        this.J1 = new cr1(sg0.N(parent), this.J, this.Z, this.n1, this.q1, sg0.J(parent), this.I1, executorProvider, sg0.X(parent), this.Y, this.g);
        this.K1 = new qp0(eventsModule, this.s0);
        this.L1 = le3.b(new y91(this.d0, executorProvider));
        // For te3.a the first size counts the b calls and the second counts the a calls, so (2, 0)
        // matches the two b calls for K1 and L1.
        builder = te3.a(2, 0);
        builder.b(this.K1);
        builder.b(this.L1);
        this.M1 = builder.c();
        this.N1 = le3.b(new fw0(this.M1));
        // ne3.b is given null here, and O1 is passed into r2 as it is.
        this.O1 = ne3.b(null);
        this.P1 = new jh1(sg0.N(parent));
        this.Q1 = new tk1(sg0.R(parent));
        hg0 defaultsProvider = gg0.a;
        // defaultsProvider and fallbackProvider are each passed both to R1 and to o2.
        eg0 fallbackProvider = dg0.a;
        this.R1 = new ak1(sg0.N(parent), executorProvider, defaultsProvider, sg0.Z(parent), this.Q1, sg0.L(parent), fallbackProvider, sg0.O(parent));
        this.S1 = new di1(executorProvider, this.P1, this.R1, sg0.O(parent), sg0.N(parent), sg0.I(parent));
        this.T1 = new gg1(this.N);
        // staticProvider is shared by U1, l2 and p2.
        nd2 staticProvider = md2.a;
        this.U1 = new sf1(staticProvider, executorProvider, this.T1, this.R1);
        this.V1 = new tg1(sg0.N(parent), this.e, this.U1, executorProvider, sg0.X(parent), this.B, this.g);
        qe3 singleSet = re3.a();
        singleSet.a(this.V1);
        // W1 is a one-element collection holding V1, and it is read by j2.
        this.W1 = singleSet.b();
        this.X1 = new pp0(eventsModule, this.s0);
        this.Y1 = le3.b(new aa1(this.d0, executorProvider));
        this.Z1 = le3.b(new uq0(sg0.N(parent), this.e, sg0.I(parent), sg0.A(parent), sg0.B(parent), sg0.O(parent), this.f));
        this.a2 = le3.b(new xq0(mediaModule, this.Z1));
        this.b2 = le3.b(new eb1(this.f0, executorProvider, this.g0));
        this.c2 = new kc1(listenersModule, this.z, executorProvider);
        this.d2 = new cx0(adModule);
        this.e2 = new be1(this.k0, executorProvider);
        this.f2 = new lh1(sg0.N(parent), sg0.Y(parent));
        this.g2 = le3.b(new yf1(this.f2, executorProvider));
        // Sized (6, 2): six b calls (X1, Y1, a2, b2, e2, g2) and two a calls (c2, d2); h2 then
        // feeds i2.
        builder = te3.a(6, 2);
        builder.b(this.X1);
        builder.b(this.Y1);
        builder.b(this.a2);
        builder.b(this.b2);
        builder.a(this.c2);
        builder.a(this.d2);
        builder.b(this.e2);
        builder.b(this.g2);
        this.h2 = builder.c();
        this.i2 = new yu0(this.h2);
        this.j2 = new ph1(this.W1, executorProvider, this.i2);
        this.k2 = new hj1(sg0.N(parent), sg0.X(parent));
        this.l2 = new oi1(staticProvider, executorProvider, this.k2);
        this.m2 = new ui1(executorProvider, this.l2, this.J);
        this.n2 = new ej1(sg0.N(parent), sg0.X(parent));
        this.o2 = new kk1(sg0.N(parent), sg0.G(parent), sg0.F(parent), fallbackProvider, this.Q1, executorProvider, defaultsProvider);
        this.p2 = new ii1(staticProvider, executorProvider, this.n2, this.o2);
        // i2 reaches both j2 and q2, so the same yu0 node is read by two paths.
        this.q2 = new bj1(this.i2, this.p2, this.J, this.e, sg0.I(parent), sg0.O(parent), this.g, sg0.N(parent), executorProvider);
        // r2 is wrapped by le3.b and combines fourteen inputs that were built above; c() reads
        // from it.
        this.r2 = le3.b(new jp0(this.j, this.e, this.J, this.W, this.J1, this.N1, this.O1, this.S1, this.i1, executorProvider, this.j2, this.Y, this.m2, this.q2));
        this.s2 = new ic1(listenersModule, this.z, executorProvider);
        this.t2 = new nw0(adModule);
        this.u2 = new mp0(eventsModule, this.s0);
        this.v2 = new gc1(listenersModule, this.z, executorProvider);
        this.w2 = new ww0(adModule);
        this.x2 = le3.b(yx0.a);
        this.y2 = new i81(this.x2);
        this.z2 = new sr0(requestModule);
        this.A2 = new np0(eventsModule, this.s0);
        this.B2 = le3.b(new x91(this.d0, executorProvider));
        this.C2 = new nc1(listenersModule, this.z, executorProvider);
        this.D2 = new vw0(adModule);
        this.E2 = new bx0(adModule);
        this.F2 = new lp0(eventsModule, this.s0);
        this.G2 = le3.b(new v91(this.d0, executorProvider));
        this.H2 = new mc1(listenersModule, this.z, executorProvider);
        this.I2 = new sw0(adModule);
        this.J2 = new hx0(adModule);
        this.K2 = new ex0(adModule);
        // Several nodes in this run pass through le3.b while their neighbours are stored
        // unwrapped, for example L2, M2, N2 and R2 compared with O2 and P2.
        this.L2 = le3.b(new op0(eventsModule, this.s0));
        this.M2 = le3.b(new z91(this.d0, executorProvider));
        this.N2 = le3.b(new gb1(this.f0, executorProvider, this.g0));
        this.O2 = new jc1(listenersModule, this.z, executorProvider);
        this.P2 = new xw0(adModule);
        this.Q2 = new ow0(adModule);
        this.R2 = le3.b(new gl1(this.k1, executorProvider));
        this.S2 = new lc1(listenersModule, this.z, executorProvider);
        this.T2 = new dx0(adModule);
        // Sized (0, 2), which matches the two a calls for S2 and T2; V2 wraps the result.
        builder = te3.a(0, 2);
        builder.a(this.S2);
        builder.a(this.T2);
        this.U2 = builder.c();
        this.V2 = le3.b(new uv0(this.U2));
        this.W2 = new pw0(adModule);
        this.X2 = new jx0(adModule);
        this.Y2 = new uw0(adModule);
        this.Z2 = new zw0(adModule);
        // Sized (0, 1), for the single a call with Z2; b3 wraps the resulting a3.
        builder = te3.a(0, 1);
        builder.a(this.Z2);
        this.a3 = builder.c();
        this.b3 = le3.b(new au0(this.a3));
        this.c3 = new gx0(adModule);
        this.d3 = new rw0(adModule);
    }

    @Override
    public final gs0 a() {
        // Calls c() on the le3-wrapped mw0 held in n1 and casts the result to gs0; the cast is
        // unchecked at compile time and fails at run time if c() returns any other type.
        return (gs0) this.n1.c();
    }

    @Override
    public final e81 b(po0 loaderModule, f81 componentModule) {
        // Creates a new ph0 on every call, passing the parent and this instance (through d) along
        // with the two arguments, so each child can read the shared fields above.
        return new ph0(this.c_4, this.d, loaderModule, componentModule);
    }

    @Override
    public final ip0 c() {
        // Returns c() of r2, the le3-wrapped jp0, cast to ip0.
        return (ip0) this.r2.c();
    }

    @Override
    public final p72 e() {
        // Bypasses the graph and returns the o field of the adModule given to the constructor.
        return this.b.o;
    }

    @Override
    public final xf2 f() {
        // Reads from g, the le3-wrapped yf2 built from parent.I, and casts the result to xf2.
        return (xf2) this.g.c();
    }

    @Override
    public final ua2 h() {
        // Calls the static vr0.b on the stored request module on each call, rather than going
        // through the vr0 instance held in e.
        return vr0.b(this.a);
    }
}
