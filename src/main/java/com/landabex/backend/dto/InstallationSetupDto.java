/*
 * First-run setup wizard state and the store info it captures; also the body posted to complete
 * the wizard or update the store info.
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class InstallationSetupDto {
    private boolean completed;
    private String baseCurrency;
    private String appName;
    private String phone;
    private String phone2;
    private String address;
    private String taxNumber;
}
