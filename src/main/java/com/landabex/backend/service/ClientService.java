/*
 * Contract for creating, finding, searching, updating and deleting clients, plus receivables split
 * by currency; ClientExcelService uses createClient and getAllClients.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.BalanceSplitDto;
import com.landabex.backend.dto.ClientDto;
import com.landabex.backend.dto.ClientRequest;

import java.util.List;

public interface ClientService {

    ClientDto createClient(ClientRequest request);

    ClientDto getClientById(Long id);

    List<ClientDto> getAllClients();

    List<ClientDto> searchClients(String query);

    ClientDto updateClient(Long id, ClientRequest request);

    void deleteClient(Long id);

    BalanceSplitDto getReceivablesByCurrency();
}
