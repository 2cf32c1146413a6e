package albumart.search;

public class DeezerErrorHandler implements c.a.c.q.a_2 {

    public final SearchCallback callback;

    public DeezerErrorHandler(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(c.a.c.u error) {
        // Error details are dropped, so the caller only sees not-found.
        callback.onNotFound("Error recieving data");
    }
}
