/*
 * Wires sign-in end to end: HTTP Basic credentials from each request are resolved by the
 * user-details lookup below, checked against the stored password with the BCrypt encoder, and the
 * resulting authorities feed both the URL rules and the controllers' method checks. No session is
 * kept, so every request must carry credentials again.
 */
package com.landabex.backend.config;

import com.landabex.backend.entity.Permission;
import com.landabex.backend.repository.UserRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

/**
 * HTTP Basic, stateless; method security enforces each controller's {@code @PreAuthorize}.
 * Users come from the users table: the stored role ("ADMIN"/"USER") becomes ROLE_ADMIN/ROLE_USER
 * and each of the user's permission keys becomes an authority. Endpoints that a client reaches
 * before sign-in (health, licence, feature catalogue, POS handshake, the OAuth callback) stay open.
 */
@Configuration
@EnableMethodSecurity
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // With CSRF off, state-changing requests need only valid Basic credentials. Matchers are
        // tried in order, so the open paths must stay before anyRequest, which must come last;
        // "/error" is open so failures can still render an error body.
        http.csrf(csrf -> csrf.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/api/health", "/api/license/**", "/api/feature-catalog/**",
                                "/api/pos/handshake", "/api/pos/server-info",
                                "/api/backup/google-drive/callback", "/error").permitAll()
                        .anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults());
        return http.build();
    }

    @Bean
    public UserDetailsService userDetailsService(UserRepository userRepository) {
        // An unknown username throws UsernameNotFoundException, which the Basic filter reports as
        // a normal authentication failure.
        return username -> userRepository.findByUsername(username)
                .map(user -> {
                    List<GrantedAuthority> authorities = new ArrayList<>();
                    // A stored role of "ADMIN" becomes "ROLE_ADMIN", the form that
                    // hasRole('ADMIN') checks for.
                    authorities.add(new SimpleGrantedAuthority("ROLE_" + user.getRole()));
                    for (Permission permission : user.getPermissions()) {
                        // Permission keys are added without a prefix, so controllers test them
                        // with hasAuthority(key).
                        authorities.add(new SimpleGrantedAuthority(permission.getKey()));
                    }
                    // The stored password must be a BCrypt hash, because the encoder below
                    // compares the Basic password against it.
                    return org.springframework.security.core.userdetails.User
                            .withUsername(user.getUsername())
                            .password(user.getPassword())
                            .authorities(authorities)
                            .build();
                })
                .orElseThrow(() -> new UsernameNotFoundException(username));
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Uses BCrypt's default strength.
        return new BCryptPasswordEncoder();
    }
}
