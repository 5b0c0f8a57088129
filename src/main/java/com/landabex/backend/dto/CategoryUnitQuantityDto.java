package com.landabex.backend.dto;

import java.math.BigDecimal;

/** A quantity total for one base unit. */
public record CategoryUnitQuantityDto(String baseUnit, BigDecimal quantity) {}
