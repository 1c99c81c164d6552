/*
 * Starts the Spring Boot application and enables registration with a service discovery client.
 */
package gob.mx.tabasco.cmaig.firma

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.cloud.client.discovery.EnableDiscoveryClient

/**
 * Under the conditional annotation below, this configuration applies only when no bean of the
 * named Consul lifecycle type already exists in the context.
 */
@SpringBootApplication
@EnableDiscoveryClient
@ConditionalOnMissingBean(type = "org.springframework.cloud.consul.discovery.ConsulLifecycle")
class ServidorFirmaIncrustadaApplication {

    static void main(String... args) {
        SpringApplication.run(ServidorFirmaIncrustadaApplication.class, args)
    }
}
