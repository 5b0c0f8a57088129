package com.landabex.backend.service;

import com.landabex.backend.dto.InstallationSetupDto;

/**
 * First-run setup wizard state and the store info captured by it.
 */
public interface InstallationSetupService {

    /** Read current state. */
    InstallationSetupDto get();

    /** Mark the wizard complete and persist store info. */
    InstallationSetupDto complete(String baseCurrency,
                                   String appName,
                                   String phone,
                                   String address);

    /** Save the operator's editable store info. */
    InstallationSetupDto updateStoreInfo(String appName,
                                          String phone,
                                          String address,
                                          String phone2,
                                          String taxNumber);
}
