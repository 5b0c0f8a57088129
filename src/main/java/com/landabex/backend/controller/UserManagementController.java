/*
 * Exposes admin-only REST endpoints to list users, create them, list permissions, replace a user's
 * permission set and reset a password. It works through the user and permission repositories and a
 * password encoder. Every response goes through toDto, which flattens a user's permissions into
 * PermissionDto entries. The account named "master" gets special handling: other admins can
 * neither see it in the list nor change its password.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.ChangePasswordRequest;
import com.landabex.backend.dto.CreateUserRequest;
import com.landabex.backend.dto.PermissionDto;
import com.landabex.backend.dto.UpdateUserPermissionsRequest;
import com.landabex.backend.dto.UserManagementDto;
import com.landabex.backend.entity.Permission;
import com.landabex.backend.entity.User;
import com.landabex.backend.repository.PermissionRepository;
import com.landabex.backend.repository.UserRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The class-level ADMIN role check applies to every endpoint below, and no method overrides it.
 */
@RestController
@RequestMapping("/api/admin/users")
@PreAuthorize("hasRole('ADMIN')")
@RequiredArgsConstructor
public class UserManagementController {

    private final UserRepository userRepository;
    private final PermissionRepository permissionRepository;
    private final PasswordEncoder passwordEncoder;

    @GetMapping
    public List<UserManagementDto> getAllUsers(@AuthenticationPrincipal UserDetails principal) {
        // Hides the "master" user unless the caller is master. An admin "alice" gets every user
        // except master, while "master" itself gets all users.
        return userRepository.findAll().stream()
                .filter(u -> !"master".equals(u.getUsername()) || "master".equals(principal.getUsername()))
                .map(this::toDto)
                .collect(Collectors.toList());
    }

    @PostMapping
    public ResponseEntity<UserManagementDto> createUser(@RequestBody CreateUserRequest request) {
        // A username that already exists is rejected with 409 before anything is encoded or saved.
        if (userRepository.existsByUsername(request.getUsername())) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Username already taken");
        }
        User user = new User();
        user.setUsername(request.getUsername());
        // Only the encoded form of the password is stored on the entity.
        user.setPassword(passwordEncoder.encode(request.getPassword()));
        // The role is always USER, whatever the request holds, so this endpoint cannot create
        // admins.
        user.setRole("USER");
        // A new user starts with just the PAGE_DASHBOARD permission when that key exists, and with
        // no permissions otherwise.
        permissionRepository.findByKey("PAGE_DASHBOARD").ifPresent(p -> user.getPermissions().add(p));
        userRepository.save(user);
        return ResponseEntity.ok(toDto(user));
    }

    @GetMapping("/permissions")
    public List<PermissionDto> getAllPermissions() {
        return permissionRepository.findAll().stream()
                .map(p -> new PermissionDto(p.getId(), p.getKey(), p.getArTranslation()))
                .collect(Collectors.toList());
    }

    @PutMapping("/{id}/permissions")
    public ResponseEntity<UserManagementDto> updatePermissions(
            @PathVariable Long id,
            @RequestBody UpdateUserPermissionsRequest request
    ) {
        // A missing id raises a plain RuntimeException rather than a ResponseStatusException like
        // the other checks here.
        User user = userRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("User not found: " + id));
        // Replaces the whole permission set rather than merging. Ids that match nothing are
        // skipped by findAllById, duplicate ids collapse in the HashSet, and an empty list clears
        // all permissions.
        Set<Permission> perms = new HashSet<>(permissionRepository.findAllById(request.getPermissionIds()));
        user.setPermissions(perms);
        userRepository.save(user);
        return ResponseEntity.ok(toDto(user));
    }

    @PutMapping("/{id}/password")
    public ResponseEntity<Void> changePassword(
            @PathVariable Long id,
            @RequestBody ChangePasswordRequest request,
            @AuthenticationPrincipal UserDetails principal
    ) {
        User user = userRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("User not found: " + id));
        // Only master may change master's password. Any admin may reset any other user's password
        // without giving the old one.
        if ("master".equals(user.getUsername()) && !"master".equals(principal.getUsername())) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Only the master account can change its own password");
        }
        user.setPassword(passwordEncoder.encode(request.getNewPassword()));
        userRepository.save(user);
        // Success returns 204 with no body.
        return ResponseEntity.noContent().build();
    }

    private UserManagementDto toDto(User user) {
        List<PermissionDto> perms = user.getPermissions().stream()
                .map(p -> new PermissionDto(p.getId(), p.getKey(), p.getArTranslation()))
                .collect(Collectors.toList());
        return new UserManagementDto(user.getId(), user.getUsername(), user.getRole(), perms);
    }
}
