/*
 * Answers GET / with a JSON map holding the application name and a version string built from a
 * git.properties classpath resource. Any failure reading that resource is caught and reported
 * inside the map, so the request still returns 200.
 */
package br.com.lanbemex.controller;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
public class RootController {


    @Value("${spring.application.name}")
    private String application;

    @GetMapping(produces = "application/json")
    public ResponseEntity<?> info() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("app", application);
        provideGitInformations(map);
        return ResponseEntity.ok().body(map);
    }

    public void provideGitInformations(Map<String, Object> map) {
        try (InputStream gitPropertiesStream = this.getClass().getClassLoader().getResourceAsStream("git.properties")) {
            Properties gitProperties = new Properties();
            // When git.properties is absent the stream is null, so load throws and control goes to
            // the catch.
            gitProperties.load(gitPropertiesStream);
            // Properties.get returns null for a missing key, and the toString call then throws.
            // Only the build number has a default.
            String tag = gitProperties.get("git.tags").toString();
            String commit = gitProperties.get("git.commit.id.abbrev").toString();
            String commitTime = gitProperties.get("git.commit.time").toString();
            String commitMessage = gitProperties.get("git.commit.message.full").toString();
            String buildTime = gitProperties.get("git.build.time").toString();
            String buildNumber = gitProperties.getProperty("git.build.number", "");
            // A non-blank tag replaces master-<abbreviated commit>. For example, a blank tag,
            // commit abc1234, build time T and build number 7 give "master-abc1234-T#7".
            String versao = "master-" + commit;
            if (StringUtils.isNotBlank(tag)) {
                versao = tag;
            }
            map.put("versao", versao + "-" + buildTime + "#" + buildNumber);
            // Commit details are added only when a build time is present.
            if (StringUtils.isNotBlank(buildTime)) {
                map.put("info", Map.of("commit.id", commit, "commit.time", commitTime, "commit.message", commitMessage)
                );
            }
        } catch (Exception e) {
            // The error text replaces any version already stored and is returned to the client as
            // the version.
            map.put("versao", "Ocorreu um erro ao buscar informações do git no projeto. " + e.getMessage());
        }
    }

}
