/*
 * Tests the admin user endpoints over MockMvc: creating users, granting permissions, resetting
 * passwords, and how the master account is handled. New users are created through the API as
 * master, then their own credentials are tried against /api/workers. Those requests show that a
 * permission change or a password change takes effect on the next request. The last test saves an
 * ADMIN directly through the repository with an encoded password so it can sign in, then checks
 * what that admin can see and change about master.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.User;
import com.landabex.backend.repository.PermissionRepository;
import com.landabex.backend.repository.UserRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;

import tools.jackson.databind.ObjectMapper;

/**
 * Usernames are suffixed with System.nanoTime() so repeated runs against the same database do not
 * collide.
 */
class UserManagementControllerTest extends IntegrationTestBase {

    @Autowired UserRepository userRepository;
    @Autowired PermissionRepository permissionRepository;
    @Autowired PasswordEncoder passwordEncoder;
    @Autowired ObjectMapper objectMapper;

    /**
     * The request asks for role ADMIN, but the response is expected to show USER with
     * PAGE_DASHBOARD as its first permission.
     */
    private long createUser(String username, String password) throws Exception {
        String body = mvc.perform(post("/api/admin/users").with(httpBasic("master", "master"))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"" + username + "\",\"password\":\"" + password + "\",\"role\":\"ADMIN\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.role").value("USER"))
                .andExpect(jsonPath("$.permissions[0].key").value("PAGE_DASHBOARD"))
                .andReturn().getResponse().getContentAsString();
        // Reads the new user's id from the response.
        return objectMapper.readTree(body).get("id").asLong();
    }

    @Test
    void newUserSignsInWithTheGrantedPermissionsAndTheChangedPassword() throws Exception {
        String name = "clerk" + System.nanoTime();
        long id = createUser(name, "first");
        // The credentials are valid but lack PAGE_WORKERS, so the expected answer is 403, not 401.
        mvc.perform(get("/api/workers").with(httpBasic(name, "first"))).andExpect(status().isForbidden());

        long workers = permissionRepository.findByKey("PAGE_WORKERS").orElseThrow().getId();
        // The list repeats one id and includes an id with no matching permission. Exactly one
        // PAGE_WORKERS is expected back, so duplicates collapse, unknown ids are dropped, and the
        // earlier PAGE_DASHBOARD no longer appears.
        mvc.perform(put("/api/admin/users/" + id + "/permissions").with(httpBasic("master", "master"))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"permissionIds\":[" + workers + "," + workers + ",987654]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.permissions.length()").value(1))
                .andExpect(jsonPath("$.permissions[0].key").value("PAGE_WORKERS"));
        mvc.perform(get("/api/workers").with(httpBasic(name, "first"))).andExpect(status().isOk());

        mvc.perform(put("/api/admin/users/" + id + "/password").with(httpBasic("master", "master"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"newPassword\":\"second\"}"))
                .andExpect(status().isNoContent());
        // After the reset, the old password is expected to fail with 401 and the new one to work.
        mvc.perform(get("/api/workers").with(httpBasic(name, "first"))).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/workers").with(httpBasic(name, "second"))).andExpect(status().isOk());

        // The permission catalogue is expected to list PAGE_WORKERS.
        mvc.perform(get("/api/admin/users/permissions").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$[?(@.key == 'PAGE_WORKERS')]").exists());
    }

    @Test
    void takenUsernameIsRefused() throws Exception {
        String name = "dup" + System.nanoTime();
        createUser(name, "pw");
        // Reusing an existing username is expected to give 409 even without a role field.
        mvc.perform(post("/api/admin/users").with(httpBasic("master", "master"))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"" + name + "\",\"password\":\"other\"}"))
                .andExpect(status().isConflict());
    }

    @Test
    void masterIsHiddenFromAndGuardedAgainstOtherAdmins() throws Exception {
        User admin = new User();
        admin.setUsername("admin" + System.nanoTime());
        // The password is stored encoded so HTTP Basic sign-in can match "adminpw".
        admin.setPassword(passwordEncoder.encode("adminpw"));
        admin.setRole("ADMIN");
        userRepository.save(admin);
        long masterId = userRepository.findByUsername("master").orElseThrow().getId();

        // Another admin is expected to see itself in the user list but not master.
        mvc.perform(get("/api/admin/users").with(httpBasic(admin.getUsername(), "adminpw")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.username == 'master')]").doesNotExist())
                .andExpect(jsonPath("$[?(@.username == '" + admin.getUsername() + "')]").exists());
        // That admin is expected to get 403 when trying to reset master's password.
        mvc.perform(put("/api/admin/users/" + masterId + "/password").with(httpBasic(admin.getUsername(), "adminpw"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"newPassword\":\"taken\"}"))
                .andExpect(status().isForbidden());
        // Master is expected to see its own entry.
        mvc.perform(get("/api/admin/users").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$[?(@.username == 'master')]").exists());
    }
}
