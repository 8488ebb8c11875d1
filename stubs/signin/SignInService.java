/*
 * Stand-in for the publisher's sign-in service, an account server that can't be had. It keeps no
 * passwords: any user name that is not blank signs in, and the session's token is that name in
 * lower case, which the backend stand-in (stubs/backend, sessions.json) knows the user's purchases
 * by. A blank name is refused (null).
 */
package signin;

import java.util.Locale;

public final class SignInService {

    private SignInService() {
    }

    public static String signIn(String user, String password) {
        if (user == null || user.trim().isEmpty()) {
            return null;
        }
        return user.trim().toLowerCase(Locale.ROOT);
    }
}
