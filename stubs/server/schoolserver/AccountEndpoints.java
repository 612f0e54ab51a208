// Part of the stand-in school ERP server: configuration check, login and the account calls
// (api.md section A): url_testservice, login, forgot_password (an HTML page), change_password,
// securityQueURL, gcmregistration, deleteRegIDURl.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;
import schoolserver.State.Student;

import static schoolserver.SchoolServer.esc;

final class AccountEndpoints {

    private AccountEndpoints() {
    }

    static void register(SchoolServer server) {
        server.routePublic("/url_testservice", AccountEndpoints::testService);
        server.routePublic("/login", AccountEndpoints::login);
        server.routePublic("/forgot_password", AccountEndpoints::forgotPassword);
        server.route("/change_password", AccountEndpoints::changePassword);
        server.route("/securityQueURL", AccountEndpoints::securitySettings);
        server.route("/gcmregistration", AccountEndpoints::registerDevice);
        server.route("/deleteRegIDURl", AccountEndpoints::unregisterDevice);
    }

    /** "Welcome to <school>" and the 28 module flags. */
    static Response testService(Request req) {
        JsonObject answer = new JsonObject();
        answer.addProperty("msg", "Welcome to " + req.state().schoolName());
        for (var flag : req.state().object("modules").entrySet())
            answer.addProperty(flag.getKey(), flag.getValue().getAsBoolean());
        return Response.json(answer);
    }

    static Response login(Request req) {
        State state = req.state();
        JsonObject app = state.object("app");
        JsonObject answer = new JsonObject();
        answer.addProperty("minandroid", app.get("minandroid").getAsInt());
        answer.addProperty("maxandroid", app.get("maxandroid").getAsInt());
        Student s = state.studentByUsername(String.valueOf(req.param("txtUsername")));
        if (s == null || !s.password().equals(req.param("txtPassword"))) {
            answer.addProperty("login", "failure");
        } else if (!s.active()) {
            answer.addProperty("login", "inactive");
        } else {
            answer.addProperty("login", "success");
            answer.addProperty("studentid", s.id);
            answer.addProperty("schoolstartdate", state.yearStart().format(Seed.DATE));
            answer.addProperty("schoolenddate", state.yearEnd().format(Seed.DATE));
            answer.addProperty("token", state.issueToken(s));
        }
        return Response.json(answer);
    }

    /** GET: the reset form; POST: resets the password when the security question and answer match. */
    static Response forgotPassword(Request req) {
        State state = req.state();
        JsonArray questions = state.list("securityquestions");
        if (!req.method.equals("POST")) {
            StringBuilder options = new StringBuilder();
            for (int i = 0; i < questions.size(); i++)
                options.append("<option value=\"").append(i + 1).append("\">")
                        .append(esc(questions.get(i).getAsString())).append("</option>");
            return Response.page("Forgot Password",
                    "<p>Answer your security question to set a new password.</p>"
                            + "<form method=\"post\" action=\"forgot_password\">"
                            + "<p><label>Username<br><input name=\"username\" required></label></p>"
                            + "<p><label>Security question<br><select name=\"question\">" + options + "</select></label></p>"
                            + "<p><label>Answer<br><input name=\"answer\" required></label></p>"
                            + "<p><label>New password<br><input type=\"password\" name=\"newpassword\" required></label></p>"
                            + "<p><button type=\"submit\">Reset password</button></p></form>");
        }
        Student s = state.studentByUsername(String.valueOf(req.param("username")));
        String answer = req.param("answer") == null ? "" : req.param("answer").trim();
        String newPassword = req.param("newpassword") == null ? "" : req.param("newpassword");
        if (s == null || s.securityQuestion() == 0 || newPassword.isEmpty()
                || !String.valueOf(s.securityQuestion()).equals(req.param("question"))
                || !s.securityAnswer().trim().equalsIgnoreCase(answer))
            return Response.page("Forgot Password",
                    "<p>The details you entered do not match our records, or no security question was set "
                            + "for this account.</p><p><a href=\"forgot_password\">Try again</a></p>");
        s.setPassword(newPassword);
        return Response.page("Forgot Password", "<p>The password of " + esc(s.username)
                + " has been reset. Log in with the new password.</p>");
    }

    static Response changePassword(Request req) {
        Student s = req.student;
        String newPassword = req.param("txtNewPassword");
        boolean ok = s.username.equals(req.param("txtUsername")) && s.password().equals(req.param("txtOldPassword"))
                && newPassword != null && !newPassword.isEmpty();
        if (ok)
            s.setPassword(newPassword);
        return result("login", ok);
    }

    static Response securitySettings(Request req) {
        int question;
        try {
            question = Integer.parseInt(String.valueOf(req.param("securityQ")));
        } catch (NumberFormatException e) {
            question = 0;
        }
        String answer = req.param("securityA");
        boolean ok = question >= 1 && question <= req.state().list("securityquestions").size()
                && answer != null && !answer.trim().isEmpty();
        if (ok)
            req.student.setSecurity(question, answer);
        return result("login", ok);
    }

    static Response registerDevice(Request req) {
        String type = req.param("type"), regid = req.param("regid");
        boolean ok = type != null && regid != null && !regid.isEmpty();
        if (ok && req.student.devices().stream().noneMatch(d -> d.type.equals(type) && d.regid.equals(regid)))
            req.student.deviceList().add(new State.Device(type, regid));
        return result("msg", ok);
    }

    /**
     * The app sends the Authorization of the account that is current on the device, which need not
     * be the one being removed (SwitchUserActivity); so any valid token may withdraw a device token,
     * and it is withdrawn for every student it was registered for with that login type.
     */
    static Response unregisterDevice(Request req) {
        String type = req.param("type"), regid = req.param("regid");
        boolean removed = false;
        for (Student s : req.state().students())
            removed |= s.deviceList().removeIf(d -> d.type.equals(type) && d.regid.equals(regid));
        return result("msg", removed);
    }

    private static Response result(String key, boolean ok) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, ok ? "Success" : "Failure");
        return Response.json(answer);
    }
}
