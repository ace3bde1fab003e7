/*
 * Boots the Spring application, scanning every package under com.ai so these controllers and
 * services are wired together.
 */
package com.ai.bss.es.esmanage;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.ai")
public class EsManageApplication {

    public static void main(String[] args) {
        SpringApplication.run(EsManageApplication.class, args);
    }
}
