package com.brivitra.patientengagement.homepage.audit

import com.google.gson.annotations.c

data class HomePageMenuAuditResponse(
    @field:c("Success")
    var success: Boolean
)
