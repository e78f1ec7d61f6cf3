package ths.jdp.core.service.base;

/**
 * Stand-in for the ths.jdp framework: the base class of services.
 */
public class BaseService {
}
