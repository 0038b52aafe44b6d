package ralroto.http;

/* PLACEHOLDER - to be replaced */
class CookieList {
    void setCookie(String h) {}
    String getCookieHeader(String path) { return null; }
}
