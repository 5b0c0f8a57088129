/*
 * Checks HTTP Basic sign-in and per-endpoint authority checks, using the seeded accounts. The
 * first test shows that missing or wrong credentials get 401 and that the master account gets the
 * user list. The second shows that the seeded user is refused with 403 on three endpoints. It then
 * saves a new USER holding only the PAGE_WORKERS permission and shows that this user reaches
 * /api/workers, so access follows the granted permission and not the role name.
 */
package com.landabex.backend.config;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.User;
import com.landabex.backend.repository.PermissionRepository;
import com.landabex.backend.repository.UserRepository;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;

class SignInTest extends IntegrationTestBase {

    @Autowired UserRepository userRepository;
    @Autowired PermissionRepository permissionRepository;
    @Autowired PasswordEncoder passwordEncoder;

    @Test
    void adminIsLetInAndAnonymousIsAskedToSignIn() throws Exception {
        // Missing and wrong credentials both give 401 rather than 403, so the client is asked to
        // sign in again.
        mvc.perform(get("/api/admin/users")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/admin/users").with(httpBasic("master", "wrong")))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/api/admin/users").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.username == 'master')]").exists());
    }

    @Test
    void userNeedsTheAuthorityThatTheEndpointNames() throws Exception {
        // the seeded 'user' has the USER role but neither CANCEL_SALE nor PAGE_WORKERS
        mvc.perform(get("/api/admin/users").with(httpBasic("user", "user")))
                .andExpect(status().isForbidden());
        // 403 for any sale id shows the call is refused on authority, whatever that id refers to.
        mvc.perform(post("/api/sales/999999/cancel").with(httpBasic("user", "user"))
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isForbidden());
        mvc.perform(get("/api/workers").with(httpBasic("user", "user")))
                .andExpect(status().isForbidden());

        User cashier = new User();
        // The nanoTime suffix keeps the username unique between runs, since the saved user is
        // never removed.
        cashier.setUsername("cashier" + System.nanoTime());
        // The password is stored through the application's own encoder, so Basic sign-in with the
        // plain text "secret" matches it.
        cashier.setPassword(passwordEncoder.encode("secret"));
        cashier.setRole("USER");
        // orElseThrow fails the test at once if the permission key is not seeded.
        cashier.setPermissions(Set.of(permissionRepository.findByKey("PAGE_WORKERS").orElseThrow()));
        userRepository.save(cashier);

        mvc.perform(get("/api/workers").with(httpBasic(cashier.getUsername(), "secret")))
                .andExpect(status().isOk());
    }
}
