// Stand-in for the applicant API server that APIClient talks to, which can't be had here.
// A small working replacement on a loopback port: it serves the endpoints of KiraAPI that the app
// calls, from the interviews in interviews.json beside it, and keeps the applicants it registers,
// the mobile access token it issues each of them, their answer files, log lines and feedback.
package com.qualator.api.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

public class ApiServer extends NanoHTTPD {

    /** The system property that APIClient reads its base URL from. */
    public static final String URL_PROPERTY = "kira.api.url";

    public static class Question {
        public int id;
        public String description;
        public String video;
        public int prep;
        public int response;
    }

    public static class Interview {
        public String code;
        public String company;
        public String position;
        public int deadline;
        public String mediaServer;
        public String storageService;
        public String storageContainer;
        public String introVideo;
        public String outroVideo;
        public boolean retake;
        public List<Question> practice;
        public List<Question> questions;
    }

    public static class Applicant {
        public String token;
        public String email;
        public String firstName;
        public String lastName;
        public Interview interview;
        public byte[] photo;
        public final Map<Integer, byte[]> answers = new LinkedHashMap<Integer, byte[]>();

        boolean completed() {
            for (Question q : interview.questions) {
                if (!answers.containsKey(q.id)) return false;
            }
            return true;
        }
    }

    private static class Data {
        List<Interview> interviews;
    }

    private final Gson gson = new Gson();
    private final Map<String, Interview> interviews = new HashMap<String, Interview>();
    public final Map<String, Applicant> applicants = Collections.synchronizedMap(new LinkedHashMap<String, Applicant>());
    public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public ApiServer() {
        super("127.0.0.1", 0);
        Data data = gson.fromJson(new InputStreamReader(ApiServer.class.getResourceAsStream("interviews.json")), Data.class);
        for (Interview interview : data.interviews) {
            interviews.put(interview.code, interview);
        }
    }

    /** Starts a server on a free loopback port and points the app's API client at it. */
    public static ApiServer startForApp() throws IOException {
        ApiServer server = new ApiServer();
        server.start(SOCKET_READ_TIMEOUT, true);
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getListeningPort());
        return server;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<String, String>();
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            // Multipart text parts come with a content type, which NanoHTTPD keeps as files.
            Map<String, String> params = new HashMap<String, String>(session.getParms());
            for (Map.Entry<String, String> part : files.entrySet()) {
                if (!"file".equals(part.getKey())) {
                    params.put(part.getKey(), new String(Files.readAllBytes(Paths.get(part.getValue())), "UTF-8"));
                }
            }
            return route(session.getMethod(), session.getUri(), params, files);
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private synchronized Response route(Method method, String uri, Map<String, String> p,
                                        Map<String, String> files) throws IOException {
        if ("/api/applicant/log/".equals(uri) && method == Method.POST) {
            logs.add(p);
            return ok();
        }
        if ("/api/applicant/".equals(uri) && method == Method.POST) {
            return register(p, files);
        }
        Applicant applicant = applicants.get(p.get("code"));
        if (applicant == null) {
            return error(Response.Status.UNAUTHORIZED, "Unknown applicant.");
        }
        if ("/api/applicant/".equals(uri) && method == Method.GET) {
            return json(applicantJson(applicant));
        }
        if ("/api/applicant/question/".equals(uri) && method == Method.GET) {
            return question(applicant, applicant.interview.questions, p);
        }
        if ("/api/applicant/practice/".equals(uri) && method == Method.GET) {
            return question(applicant, applicant.interview.practice, p);
        }
        if ("/api/applicant/question/".equals(uri) && method == Method.POST) {
            return answer(applicant, p, files);
        }
        if ("/api/applicant/sendfeedback/".equals(uri) && method == Method.POST) {
            feedback.add(p);
            return ok();
        }
        return error(Response.Status.NOT_FOUND, "Not found.");
    }

    private Response register(Map<String, String> p, Map<String, String> files) throws IOException {
        Interview interview = interviews.get(String.valueOf(p.get("code")).toLowerCase());
        if (interview == null) {
            return error(Response.Status.NOT_FOUND, "No interview has this code.");
        }
        Applicant applicant = null;
        for (Applicant a : applicants.values()) {
            if (a.interview == interview && a.email.equalsIgnoreCase(p.get("email"))) applicant = a;
        }
        if (applicant == null) {
            applicant = new Applicant();
            applicant.token = UUID.randomUUID().toString().replace("-", "");
            applicant.email = p.get("email");
            applicant.interview = interview;
            applicants.put(applicant.token, applicant);
        }
        applicant.firstName = p.get("firstName");
        applicant.lastName = p.get("lastName");
        if (files.containsKey("file")) {
            applicant.photo = Files.readAllBytes(Paths.get(files.get("file")));
        }
        return json(applicantJson(applicant));
    }

    private Response question(Applicant applicant, List<Question> questions, Map<String, String> p) {
        Map<String, Object> video = new LinkedHashMap<String, Object>();
        video.put("status", status(applicant));
        if (!applicant.completed()) {
            int number = Integer.parseInt(p.get("current_question_number"));
            if (number < 1 || number > questions.size()) {
                return error(Response.Status.NOT_FOUND, "No question " + number + ".");
            }
            Question q = questions.get(number - 1);
            video.put("question", q.id);
            video.put("description", q.description);
            video.put("video_path", q.video);
            video.put("break_length", q.prep);
            video.put("max_response_length", q.response);
            video.put("number_of_questions", questions.size());
        }
        return json(video);
    }

    private Response answer(Applicant applicant, Map<String, String> p, Map<String, String> files) throws IOException {
        int id = Integer.parseInt(p.get("question"));
        for (Question q : applicant.interview.questions) {
            if (q.id == id && files.containsKey("file")) {
                applicant.answers.put(id, Files.readAllBytes(Paths.get(files.get("file"))));
                return ok();
            }
        }
        return error(Response.Status.BAD_REQUEST, "No answer to question " + id + ".");
    }

    private static String status(Applicant applicant) {
        return applicant.completed() ? "interview completed" : "registered";
    }

    private static Map<String, Object> applicantJson(Applicant a) {
        Interview i = a.interview;
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", status(a));
        m.put("act_code", i.code);
        m.put("mobile_access_token", a.token);
        m.put("email", a.email);
        m.put("first_name", a.firstName);
        m.put("last_name", a.lastName);
        m.put("company_name", i.company);
        m.put("position_name", i.position);
        m.put("expiry_date", i.deadline);
        m.put("number_of_questions", i.questions.size());
        m.put("media_server_IP_address", i.mediaServer);
        m.put("storage_service", i.storageService);
        m.put("storage_container", i.storageContainer);
        m.put("intro_video_path", i.introVideo);
        m.put("outro_video_path", i.outroVideo);
        m.put("retake", i.retake);
        return m;
    }

    private Response ok() {
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{}");
    }

    private Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(body));
    }

    private Response error(Response.Status status, String text) {
        return newFixedLengthResponse(status, "application/json",
                gson.toJson(Collections.singletonMap("status", text)));
    }
}
